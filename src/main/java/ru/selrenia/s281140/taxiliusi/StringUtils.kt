/*
 * diffWith returns the characters of the receiver left out of a shortest alignment with other,
 * found by memoized recursion; "abc".diffWith("axc") gives "b".
 */
package ru.selrenia.s281140.taxiliusi

fun String.diffWith(other: String): String {
    return diffHelper(this, other, HashMap()).first
}

private fun diffHelper(a: String, b: String, lookup: MutableMap<Long, Pair<String, String>>): Pair<String, String> {
    // Only suffixes are ever passed, so the two lengths pack into one Long key, with a's length in
    // the high 32 bits.
    val lookupKey = (a.length.toLong() shl 32) or b.length.toLong()
    return lookup.getOrPut(lookupKey) {
        when {
            a.isEmpty() || b.isEmpty() -> Pair(a, b)
            a[0] == b[0] -> diffHelper(a.substring(1), b.substring(1), lookup)
            else -> {
                val at = diffHelper(a.substring(1), b, lookup)
                val bt = diffHelper(a, b.substring(1), lookup)

                // On a tie, the branch that skips b's first character wins.
                if (at.first.length + at.second.length < bt.first.length + bt.second.length) {
                    return@getOrPut Pair(a[0] + at.first, at.second)
                } else {
                    return@getOrPut Pair(bt.first, b[0] + bt.second)
                }
            }
        }
    }
}
