/*
 * Holds one receipt's fields as an immutable data class. At construction it derives dateForDisplay
 * from checkDate.
 */
package ru.selrenia.s281140.taxiliusi

data class ReceiptInfo(
    val id: Int,
    val cashSum: Float,
    val cashlessSum: Float,
    val orgINN: String,
    val orgTitle: String,
    val supplierINN: String,
    val supplierTitle: String,
    val checkDate: String,
    val KKMRegistrationNumber: String,
    val FNSerial: String,
    val KKMSerialNumber: String,
    val documentNumber: String,
    val fiscalSign: String,
    val paymentSubject: String,
    val FNSSite: String,
    val ofdTitle: String
) {
    var dateForDisplay: String = ""

    init {
        // For a checkDate in the form yyyyMMddTHHmm, this gives dd.MM.yyyy HH:mm. The minutes take
        // everything after the hour. A shorter date or time part throws an index exception, and
        // any input without exactly one "T" gets an all-zero placeholder.
        val ss = checkDate.split("T")
        dateForDisplay = if (ss.size == 2) {
            val dd = ss[0].substring(6, 8)
            val mm = ss[0].substring(4, 6)
            val yyyy = ss[0].substring(0, 4)
            val hh = ss[1].substring(0, 2)
            val mn = ss[1].substring(2)

            "$dd.$mm.$yyyy $hh:$mn"
        } else {
            "00.00.0000 00:00"
        }
    }
}
