/*
 * Immutable record of a driver id with its longitude, latitude and bearing.
 */
package ru.selrenia.s281140.taxiliusi

data class NearestDriverInfo (
    val id: Long,
    val lon: Double,
    val lat: Double,
    val bearing: Float
)
