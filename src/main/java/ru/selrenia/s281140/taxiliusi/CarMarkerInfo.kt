package ru.selrenia.s281140.taxiliusi

import org.osmdroid.views.overlay.Marker
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * A car on the map: its marker and the move and turn it is animated through.
 */
class CarMarkerInfo(val marker: Marker) {
    var startLat = 0.0
    var startLon = 0.0
    var endLat = 0.0
    var endLon = 0.0
    var startBearing = 0f
    var toBearing = 0f

    companion object {
        /**
         * Compass bearings turn clockwise and marker rotations counter-clockwise, so the same
         * function converts either way: 90 gives 270 and 270 gives 90.
         */
        fun switchRotationType(bearing: Float): Float {
            return (360 - bearing % 360) % 360
        }

        /**
         * Initial compass bearing in degrees (0..360) from the first point to the second.
         */
        fun calcBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val dLon = Math.toRadians(lon2 - lon1)
            val y = sin(dLon) * cos(phi2)
            val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
            return ((Math.toDegrees(atan2(y, x)) + 360) % 360).toFloat()
        }
    }
}
