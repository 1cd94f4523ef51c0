package ru.selrenia.s281140.taxiliusi

/**
 * A city's car option. With is_payment set it is offered as a way to pay, shown with paymentIcon.
 */
data class CarOption(
    val extern_id: Long,
    val title: String,
    val short_title: String,
    val price_fix: Float,
    val price_percent: Float,
    val is_payment: Boolean,
    val paymentIcon: PaymentIcon
)
