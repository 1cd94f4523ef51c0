/*
 * Applies a taxi-info answer to MainActivity. It reports success to the optional listener, stores
 * the time correction, and replaces the taxi info while keeping the previously current city if the
 * new list still has it. It then saves the info and passes the city to the map. A first load also
 * shows the menu button, opens the first screen and delays a welcome offer.
 */
package ru.selrenia.s281140.taxiliusi

import android.view.View

internal class RequestTaxiInfoCallback(private val requestResult: MainActivity.RequestTaxiInfoResult?,
                                         private val activity: MainActivity) : (TaxiInfo?, Long?) -> Unit {
    override fun invoke(taxiInfo: TaxiInfo?, millis: Long?) {
        requestResult?.result(taxiInfo != null)
        // установим время сервера
        if (millis != null)
            activity.timeCorrection = millis
        // установим информацию о городах
        if (taxiInfo != null) {
            val first = activity.taxiInfo == null
            // On first load the id starts at 0; if no city has that id, the first city in the list
            // becomes current.
            var id = if (first) 0 else activity.taxiInfo !!.currentCity_2
            activity.taxiInfo = taxiInfo
            if (taxiInfo.cities.size > 0) {
                val cityInfo = taxiInfo.cities.firstOrNull {city -> city.id == id}
                activity.taxiInfo?.currentCity_2 = if (cityInfo == null) {
                    taxiInfo.cities.first().id
                } else {
                    id
                }
            }
            // сохраняем настройки
            activity.saveTaxiInfo()
            activity.taxiInfo?.currentCity_2?.let {
                activity.mainMap?.cityId = it
            }
            if (first) {
                activity.binding.bMenu.visibility = View.VISIBLE
                activity.showNewOrderFirst()
            }
            // покажем приветственное сообщение, если пользователь еще не авторизовался
            activity.handler.postDelayed({
                // Checked when the post runs, after 60 s on first load or 5 s later. A user who
                // signed in during the wait therefore gets no dialog.
                if (activity.userInfo == null && taxiInfo.cities.size > 0 && taxiInfo.cities[0].welcome_bonuses > 0f)
                    activity.showWelcomeDialog(taxiInfo.cities[0].welcome_bonuses.toString() + " " + taxiInfo.cities[0].currency.toString(activity))
            }, if (first) 60000L else 5000L)
        }
    }
}
