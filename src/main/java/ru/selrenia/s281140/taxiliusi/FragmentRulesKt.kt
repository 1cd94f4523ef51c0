@file:JvmName("FragmentRulesKt")

package ru.selrenia.s281140.taxiliusi

/**
 * The same key must be used to add and to remove the offsets callback.
 */
internal const val FRAGMENT_NAME = "FragmentRules"
