/*
 * Holds one user's account data; phone, auth values and currency are fixed, while balances,
 * referrer and the lists can be reassigned.
 */
package ru.selrenia.s281140.taxiliusi

import java.util.ArrayList

data class UserInfo(
    val phone: String,
    var account: Float,
    var bonuses: Float,
    val auth_key: String,
    val auth_dev_id: String,
    var favorite_addresses: ArrayList<AddressInfo>,
    var cards: ArrayList<CardInfo>,
    var referrer: String,
    val currency: Currency,
    var cashless: ArrayList<CashlessInfo>
)
