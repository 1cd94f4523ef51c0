package ru.selrenia.s281140.taxiliusi

import android.graphics.Color

/// Добавить к существующему цвету другой, с заданной прозрачностью, результат вернуть новым.
/// opacity от 0.0 (чисто background) до 1.0 (чисто foreground)
fun addColorsWithTransparency(background : Long, foreground : Long, opacity : Float): Int {
    // Blue is the lowest byte, then green, then red; any alpha byte is dropped. Blending
    // truncates, so 255 at opacity 0.25 gives 63.
    val bcb: Long = background % 256     //B
    val bcg: Long = (background / 256) % 256 //G
    val bcr : Long = ((background / 256) / 256) % 256 //R
    val fcb : Long = foreground % 256
    val fcg : Long = (foreground / 256) % 256
    val fcr : Long = ((foreground / 256) / 256) % 256

    return Color.rgb(
        (bcr * (1 - opacity) + fcr * opacity).toInt(),
        (bcg * (1 - opacity) + fcg * opacity).toInt(),
        (bcb * (1 - opacity) + fcb * opacity).toInt()
    )
}
