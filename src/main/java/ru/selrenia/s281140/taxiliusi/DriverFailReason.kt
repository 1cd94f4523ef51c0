/*
 * Pairs an id with a title, and prints as the title alone.
 */
package ru.selrenia.s281140.taxiliusi

class DriverFailReason(val id: Int, val title: String) {
    override fun toString(): String {
        return title
    }
}
