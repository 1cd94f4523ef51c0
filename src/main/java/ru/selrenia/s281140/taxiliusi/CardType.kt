/*
 * Lists the card brands, maps each one to its drawable icon and parses a brand name, where any
 * unmatched name falls back to OTHER.
 */
package ru.selrenia.s281140.taxiliusi

enum class CardType {
    VISA,
    MC,
    MIR,
    OTHER;

    val icon get() = when(this) {
        VISA -> R.drawable.ic_payment_card_visa
        MC -> R.drawable.ic_payment_card_mc
        MIR -> R.drawable.ic_payment_card_mir
        OTHER -> R.drawable.ic_payment_card
    }

    companion object {
        /**
         * Matching is exact and case-sensitive.
         */
        fun fromString(type: String) = when(type) {
            "VISA" -> VISA
            "MC" -> MC
            "\u041c\u0418\u0420" -> MIR
            else -> OTHER
        }
    }
}
