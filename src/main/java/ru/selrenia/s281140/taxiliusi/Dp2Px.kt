/*
 * Converts dp to whole pixels with the system density, dropping fractions: at density 1.5, 1dp
 * gives 1.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.res.Resources
import android.util.TypedValue

fun dp2px(dp : Float) : Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).toInt()
