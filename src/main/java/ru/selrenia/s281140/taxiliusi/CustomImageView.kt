package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class CustomImageView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var croppedBackground: Bitmap? = null
    var image: Bitmap? = null
        set(value) {
            field = value
            // The old crop goes with the old image, so a null image draws nothing.
            croppedBackground = null
            // Until the first layout the size is 0, so cropping waits for onSizeChanged, which
            // crops once a real size is known.
            if (width != 0 && height != 0)
                recrop(width, height)

            invalidate()
        }

    /**
     * Crops the centre of the image to the view size. For example, a 1000x800 image in a 600x400
     * view starts at (200, 200). An image smaller than the view in a direction is taken whole in it.
     */
    private fun recrop(w: Int, h: Int) {
        image?.let {
            croppedBackground =
                    Bitmap.createBitmap(
                            it, if (it.width - w > 0) (it.width - w) / 2 else 0,
                            if (it.height - h > 0) (it.height - h) / 2 else 0,
                            minOf(w, it.width), minOf(h, it.height))
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        recrop(w, h)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        croppedBackground?.let {
            // Drawn unscaled at the top-left, because the crop already matches the view size
            // where the image is large enough.
            canvas.drawBitmap(it, 0.0f, 0.0f, null)
        }
    }
}
