/*
 * Delay in milliseconds between periodic order refreshes, that is ten seconds.
 */
package ru.selrenia.s281140.taxiliusi

const val ORDER_UPDATE_PERIOD = 10000L
