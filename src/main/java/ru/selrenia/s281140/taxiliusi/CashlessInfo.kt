/*
 * A cashless account's display name and id, which PaymentInfo carries for ACCOUNT.
 */
package ru.selrenia.s281140.taxiliusi

data class CashlessInfo(
    val name: String,
    val id: String
)
