/*
 * Holds the settings for one city: map defaults, phone, currency, bonus amounts, allowed payment
 * types, delta price and percent bounds with their increment, car options and menu items.
 */
package ru.selrenia.s281140.taxiliusi

import java.util.EnumSet

data class CityInfo(val id: Int,
                    val city_title: String,
                    val taxi_title: String,
                    val short_taxi_title: String,
                    val phone: String,
                    val default_lon: Double,
                    val default_lat: Double,
                    val default_zoom: Int,
                    val currency: Currency,
                    val default_city: String,
                    val allow_arbitrary_addresses: Boolean,
                    val welcome_bonuses: Float,
                    val partner_bonuses: Float,
                    val payment_types: EnumSet<PaymentType>,
                    val maxDeltaPrice: Float,
                    val minDeltaPrice: Float,
                    val maxDeltaPercent: Float,
                    val minDeltaPercent: Float,
                    val deltaIncrement: Float,
                    val car_options: ArrayList<CarOption>,
                    val menuItems: ArrayList<CustomMenuItem>) {
    /**
     * Returns only city_title, so any list or adapter that turns a CityInfo into text shows just
     * the city name; the rest of the generated data-class text is dropped.
     */
    override fun toString(): String = city_title
}
