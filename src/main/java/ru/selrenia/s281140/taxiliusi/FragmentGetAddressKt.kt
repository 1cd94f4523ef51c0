package ru.selrenia.s281140.taxiliusi

private const val AUTOCOMPLETE_DELAY = 200
/**
 * Only this delay is a Long; the other two are Int.
 */
private const val GET_ADDRESS_BY_COORDINATES_DELAY = 500L
private const val CHECK_DELAY = 5000

private const val FRAGMENT_NAME = "FragmentGetAddress"
