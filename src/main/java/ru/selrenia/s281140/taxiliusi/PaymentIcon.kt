package ru.selrenia.s281140.taxiliusi

enum class PaymentIcon {
    CASH,
    ACCOUNT,
    CARD,
    SBERBANK;

    companion object {
        /**
         * 1, 2 and 3 are ACCOUNT, CARD and SBERBANK; 0 and any other code give CASH.
         */
        fun fromInt(code: Int) = when(code) {
            1 -> ACCOUNT
            2 -> CARD
            3 -> SBERBANK
            else -> CASH
        }
    }
}
