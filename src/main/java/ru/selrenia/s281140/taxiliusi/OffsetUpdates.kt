/*
 * Contract for receiving window-inset and keyboard offset rectangles; MainMenuFragment implements
 * it.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Rect

interface OffsetUpdates {
    fun onOffsetsUpdate(offsets: Rect)
    fun keyboardOffsetsChanged(offsets: Rect)
}
