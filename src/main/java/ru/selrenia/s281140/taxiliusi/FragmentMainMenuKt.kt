package ru.selrenia.s281140.taxiliusi

/**
 * Declared Long, unlike the Int delays in FragmentGetAddressKt.
 */
private const val CLOSE_DELAY = 300L

/**
 * File-private, so each file keeps its own FRAGMENT_NAME.
 */
private const val FRAGMENT_NAME = "FragmentMainMenu"
