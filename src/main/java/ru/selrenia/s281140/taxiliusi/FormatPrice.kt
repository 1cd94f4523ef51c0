/*
 * Formats whole prices without decimals (150.0 gives "150"); other prices get two (12.5 gives
 * "12.50").
 */
package ru.selrenia.s281140.taxiliusi

import java.util.Locale

fun Float.formatPrice(): String {
    val intPrice = this.toDouble() % 1.0 == 0.0
    return if (intPrice) {
        String.format(Locale.getDefault(), "%.0f", this)
    } else {
        String.format(Locale.getDefault(), "%.2f", this)
    }
}
