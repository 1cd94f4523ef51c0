/*
 * Listener told the new current city id and the by_user flag.
 */
package ru.selrenia.s281140.taxiliusi

public interface CurrentCityUpdates {
    public fun onCurrentCityChange(city_id: Int, by_user: Boolean)
}
