/*
 * Holds the mutable state of one taxi order, with every field starting from a default. Two
 * companion helpers turn raw values into display text: one rewrites a database date-time string
 * into day-first form, the other turns a signed seconds count into minutes and seconds. Status is
 * a plain Int compared against the STATUS_ constants.
 */
package ru.selrenia.s281140.taxiliusi

import org.osmdroid.util.GeoPoint
import kotlin.math.abs

class Order {
    companion object {
        const val STATUS_NEW = 0
        const val STATUS_TAKEN = 1
        const val STATUS_WAITING_FOR_CLIENT = 2
        const val STATUS_IN_PROGRESS = 3
        const val STATUS_COMPLETE = 4
        const val STATUS_CANCELED = 5
        const val STATUS_DEFERRED = 7

        /**
         * Only a whole-string match is rewritten. YYYY-MM-DD, then any run of non-digits, then
         * hh:mm:ss becomes DD.MM.YYYY hh:mm:ss with a single space. Anything else, including a
         * string with trailing fractional seconds, comes back unchanged.
         */
        fun reformatDateTime(dbDate: String): String {
            val r = Regex( """(\d{4})-(\d{2})-(\d{2})[^0-9]*(\d{2}:\d{2}:\d{2})""")
            val mr = r.matchEntire(dbDate)
            if (mr != null) {
                val groups = mr.groupValues
                return groups[3] + "." + groups[2] + "." + groups[1] + " " + groups[4]
            } else {
                return dbDate
            }
        }

        /**
         * Integer division truncates toward zero, so for r = -30 minutes is 0 and the sign would
         * be lost; the prefix restores it to give "-0:30". For r = -90, minutes is -1 and seconds
         * is 30, giving "-1:30".
         */
        fun formatTime(r: Long): String {
            val minutes = r / 60
            val seconds = abs(r % 60)
            return (if (r < 0 && minutes == 0L) "-" else "") + minutes.toString() + ":" + (if (seconds < 10) "0$seconds" else "$seconds")
        }
    }

    data class FeedbackInfo(var feedback: Int = 0,
                       var info: String = "",
                       var fails: ArrayList<Int> = ArrayList(),
                       var ban_driver: Boolean = false
    ) {

    }

    var id = 0L
    var city_id = 0
    var create_time: Long = 0L
    var create_time2: String = ""
    var order_time: Long = 0L
    var driver_receive_time: Long = 0L
    var find_driver_time: Long = 0L
    var addresses = ArrayList<AddressInfo>()

    /**
     * Starts at 0, which equals STATUS_NEW.
     */
    var status = 0
    var rideTime: RideTimeInfo = RideTimeInfo.now()
    var comment = ""
    var entrance = ""
    var carInfo: CarInfo = CarInfo("", "", "", "белый")
    var car_options = ArrayList<CarOption>()
    var paymentInfo = PaymentInfo(PaymentType.CASH, null, null, 0)
    var free_waiting: Int = 0

    var boarding_time: Long = 0     //время выезда на километр

    var boarding_time2: Long = 0     //время выезда на остановку

    var boarding_time3: Long = 0     //время завершения поездки

    var total: Float = 0f
    var useBonuses: Float = 0f
    var discount: Float = 0f
    var fixPrice: Float = 0f
    var maxDiscount: Float = 0f
    var deltaPrice: Float = 0f

    var distanceInfo: GetDistanceInfo? = null

    var feedback = FeedbackInfo()

    var hasReceipts: Boolean = false

    var order_time_str = ""

    var taxiPath: ArrayList<GeoPoint>? = null
    var taxiLocation: GeoPoint? = null
    var taxiBearing: Float = 0f
}
