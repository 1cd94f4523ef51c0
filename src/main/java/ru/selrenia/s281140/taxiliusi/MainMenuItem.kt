/*
 * Kinds of main menu entries that MainMenuFragment maps to activity actions.
 */
package ru.selrenia.s281140.taxiliusi

enum class MainMenuItem {
    NEW_ORDER,
    ORDERS,
    TARIFFS,
    ENTER_PROMO,
    RULES,
    ABOUT,
    SHARE,
    CUSTOM
}
