package ru.selrenia.s281140.taxiliusi

/**
 * File-private, so it never clashes with other files' FRAGMENT_NAME.
 */
private const val FRAGMENT_NAME = "FragmentFirstLoading"
