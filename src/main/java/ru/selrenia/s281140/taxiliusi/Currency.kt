/*
 * Lists the supported currencies; toString(context) maps each to a localized string resource, and
 * UNKNOWN maps to an empty string.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context

enum class Currency {
    RUR,
    EUR,
    USD,
    KZT,
    KGS,
    UNKNOWN;
    /**
     * Overload taking a Context; the plain toString inherited from Enum still returns the constant
     * name.
     */
    fun toString(context: Context): String {
        return when(this) {
            RUR -> context.getString(R.string.currency_rub)
            EUR -> context.getString(R.string.currency_eur)
            USD -> context.getString(R.string.currency_usd)
            KZT -> context.getString(R.string.currency_kzt)
            KGS -> context.getString(R.string.currency_kgs)
            UNKNOWN -> ""
        }
    }
}
