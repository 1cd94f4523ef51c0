package ru.selrenia.s281140.taxiliusi

private const val FRAGMENT_NAME = "FragmentOrder"

/**
 * Delay between order refreshes, in milliseconds: 10000 is 10 seconds.
 */
const val ORDER_UPDATE_PERIOD = 10000L
