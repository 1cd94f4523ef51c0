package ru.selrenia.s281140.taxiliusi

/**
 * cardInfo is set for CARD, cashlessInfo for ACCOUNT and optionId (a car option's extern_id) for
 * OPTION; the others stay null or 0.
 */
data class PaymentInfo(
    val type: PaymentType,
    val cardInfo: CardInfo?,
    val cashlessInfo: CashlessInfo?,
    val optionId: Long
)
