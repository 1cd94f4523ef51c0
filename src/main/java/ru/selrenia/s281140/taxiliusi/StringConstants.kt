/*
 * Top-level string constants, one per key name, so every use of a key shares a single spelling.
 */
package ru.selrenia.s281140.taxiliusi

const val USER_INFO = "user_info"
const val TAXI_INFO = "taxi_info"
const val DEFAULT_PAYMENT_INFO = "default_payment_info"
const val ORDER_ID = "order_id"
const val LOGIN_LAST_PHONE = "last_phone"
const val FIREBASE_TOKEN = "firebase_token"
const val REFERRER = "referrer"
const val ACTIVE_ORDERS = "active_orders"
const val TEXT_RULES = "text_rules"
const val TEXT_TARIFFS = "text_rates"
const val TEXT_PRIVACY = "text_privacy"
