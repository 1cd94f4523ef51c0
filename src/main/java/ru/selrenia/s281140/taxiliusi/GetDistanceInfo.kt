/*
 * Holds one immutable distance result: total and suburb distances, price, flags and strings.
 */
package ru.selrenia.s281140.taxiliusi

data class GetDistanceInfo (
    val distanceAll: Double,
    val distanceSuburb: Double,
    val price: Double,
    val fixPriceStr: String,
    val isFinalPrice: Boolean,
    val rounding: String,
    val checkSum: String
    )
