package ru.selrenia.s281140.taxiliusi

data class TaxiInfo(var share_message: String, var title: String,
                    var cities: ArrayList<CityInfo>,
                    val driver_fails: ArrayList<DriverFailReason>,
                    var currentCity_2: Int
) {
    // getter renamed on the JVM so it does not clash with getCurrentCity()
    @get:JvmName("getCurrentCityInfo")
    val currentCity: CityInfo?
        get() = getCurrentCity()

    /**
     * This is a linear search by id. It returns null when no city matches, and the first match
     * wins if ids repeat.
     */
    fun getCurrentCity(): CityInfo? {
        for (city in cities) {
            if (city.id == currentCity_2)
                return city
        }
        return null
    }
}
