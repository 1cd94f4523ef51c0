/*
 * Three navigation modes: no orders, a single order, or multiple orders.
 */
package ru.selrenia.s281140.taxiliusi

enum class MainNavigationMode {
    NO_ORDERS,
    SINGLE_ORDER,
    MULTIPLE_ORDERS
}
