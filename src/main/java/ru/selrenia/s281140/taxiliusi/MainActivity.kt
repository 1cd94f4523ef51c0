package ru.selrenia.s281140.taxiliusi

/**
 * Request codes must stay distinct so each result can be matched to its request.
 */
const val LOCATION = 3
const val WRITE_EXTERNAL_RECEIPT_SAVE = 4
const val WRITE_EXTERNAL_RECEIPT_SHARE = 5
const val ENABLE_GPS_ACTIVITY = 10
