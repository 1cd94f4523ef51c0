/*
 * Orders CustomMenuItem values by ascending priority; despite the generic T, any other argument
 * fails the cast.
 */
package ru.selrenia.s281140.taxiliusi

import java.util.Comparator

import kotlin.comparisons.compareValues

class PriorityComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as CustomMenuItem).priority, (o2 as CustomMenuItem).priority)
    }
}
