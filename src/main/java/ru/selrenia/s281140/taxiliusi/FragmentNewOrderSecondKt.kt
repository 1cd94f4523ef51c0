package ru.selrenia.s281140.taxiliusi

/**
 * File-private, so each file keeps its own FRAGMENT_NAME.
 */
private const val FRAGMENT_NAME = "FragmentNewOrderSecond"
