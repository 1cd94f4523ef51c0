package ru.selrenia.s281140.taxiliusi

/**
 * The name is sent to the server as payment_type. OPTION is a car option that works as a payment;
 * the server gets CASH for it, plus the option id.
 */
enum class PaymentType {
    CASH,
    CARD,
    ACCOUNT,
    OPTION,
    UNSPECIFIED
}
