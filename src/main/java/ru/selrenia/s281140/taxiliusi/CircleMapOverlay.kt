/*
 * Draws an expanding, fading ring around a fixed GeoPoint on an osmdroid map. On each draw the
 * radial gradient and the circle radius are scaled by progress, and alpha drops as progress rises.
 * So progress 0.5 gives radius max_radius/2 and alpha 127.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RadialGradient
import android.graphics.Shader
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

class CircleMapOverlay(private val pos: GeoPoint, private val max_radius: Float) : Overlay() {
    private val stopsGradient = floatArrayOf(0.0f, 0.7f, 0.98f, 1.0f)
    /**
     * The centre is transparent, the ring is opaque at 98% of the radius, and the edge fades out
     * again.
     */
    private val colorsGradient = intArrayOf(0x00000000, 0x0086B543, 0xFF86B543.toInt(), 0x0086B543)
    private var screenPos: Point? = null
    private val radialGradient: RadialGradient = RadialGradient(0f, 0f, max_radius, colorsGradient, stopsGradient, Shader.TileMode.CLAMP)
    private val paint: Paint

    var animationStartTime: Long = 0
    var progress: Float = 0.0f

    override fun draw(pCanvas: Canvas, pProjection: Projection) {
        // The previous Point is passed in to be filled, so a new one need not be made each frame.
        screenPos = pProjection.toPixels(pos, screenPos)
        screenPos?.let { pos ->
            Matrix().also {
                radialGradient.getLocalMatrix(it)
                // The gradient is centred on the origin, so it is scaled first and then moved to
                // the point's pixel position.
                it.setScale(progress, progress)
                it.postTranslate(pos.x.toFloat(), pos.y.toFloat())
                radialGradient.setLocalMatrix(it)
                paint.alpha = ((1 - progress) * 255).toInt()
            }
            pCanvas.drawCircle(pos.x.toFloat(), pos.y.toFloat(), max_radius * progress, paint)
            super.draw(pCanvas, pProjection)
        }
    }

    init {
        paint = Paint().apply {
            isAntiAlias = true
            isDither = true
            shader = radialGradient
        }
    }
}
