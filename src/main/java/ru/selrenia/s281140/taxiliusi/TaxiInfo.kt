package ru.selrenia.s281140.taxiliusi

data class TaxiInfo(var share_message: String, var title: String,
                    var cities: ArrayList<CityInfo>,
                    val driver_fails: ArrayList<DriverFailReason>,
                    // getter renamed on the JVM so it does not clash with getCurrentCity()
                    @get:JvmName("getCurrentCity_2")
                    var currentCity: Int
) {
    /**
     * This is a linear search by id. It returns null when no city matches, and the first match
     * wins if ids repeat.
     */
    fun getCurrentCity(): CityInfo? {
        for (city in cities) {
            if (city.id == currentCity)
                return city
        }
        return null
    }
}
