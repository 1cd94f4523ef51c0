/*
 * Holds one payment card's details and formats its expiry as MM/YY, so month 3 and year 2027 give
 * "03/27".
 */
package ru.selrenia.s281140.taxiliusi

data class CardInfo(
    val id: String,
    val number: String,
    val cardType: CardType,
    val cardholder: String,
    val expireYear: Int,
    val expireMonth: Int,
    val isExpired: Boolean
) {
    fun expired(): String {
        // An id of "-1" or a year below 2000 gives no expiry text.
        return if (id == "-1" || expireYear < 2000) {
            ""
        } else {
            "${expireMonth.toString().padStart(2, '0')}/${
                expireYear.toString().substring(2)
            }"
        }
    }
}
