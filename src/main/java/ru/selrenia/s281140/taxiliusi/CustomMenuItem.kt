/*
 * Holds a menu entry's page, title, priority and icon as plain values.
 */
package ru.selrenia.s281140.taxiliusi

data class  CustomMenuItem(val page: Int, val title: String, val priority: Int, val icon: Int)
