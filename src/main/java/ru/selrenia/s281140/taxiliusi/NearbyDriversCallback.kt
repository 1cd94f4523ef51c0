package ru.selrenia.s281140.taxiliusi

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import kotlin.math.abs

/**
 * Applies a get_nearest_drivers answer to the map: new drivers get a marker, known ones move and
 * turn towards their new position and bearing, the rest are removed. Then the next fetch is
 * scheduled while nearby updates are on.
 */
class NearbyDriversCallback(private val map: MainMap) : (ArrayList<NearestDriverInfo>) -> Unit {

    override fun invoke(nearestDrivers: ArrayList<NearestDriverInfo>) {
        map.isNearbyDriversUpdating = false
        // Updates were stopped, or the map zoomed out, while the request was in flight.
        if (!map.shouldUpdateNearbyDrivers || map.mapView.zoomLevelDouble < NEARBY_CARS_MINIMUM_ZOOM) {
            return
        }

        map.stopAnimationThread()
        synchronized(map.layersSync) {
            val icon = map.getDriverIcon(map.mapView.zoomLevelDouble)
            val ids = HashSet<Long>()
            for (driver in nearestDrivers) {
                ids.add(driver.id)
                val info = map.drivers[driver.id]
                if (info == null) {
                    val marker = Marker(map.mapView)
                    marker.position = GeoPoint(driver.lat, driver.lon)
                    marker.rotation = CarMarkerInfo.switchRotationType(driver.bearing)
                    marker.setAnchor(.5f, .5f)
                    marker.icon = icon
                    map.mapView.overlays.add(marker)
                    map.drivers[driver.id] = CarMarkerInfo(marker).apply {
                        startLat = driver.lat
                        startLon = driver.lon
                        startBearing = driver.bearing
                        toBearing = driver.bearing
                    }
                    continue
                }

                // The move starts where the marker is drawn now; end 0,0 means it stays put.
                info.startLat = info.marker.position.latitude
                info.startLon = info.marker.position.longitude
                info.startBearing = CarMarkerInfo.switchRotationType(info.marker.rotation)
                info.toBearing = driver.bearing
                if (abs(driver.lat - info.startLat) < 0.0001 && abs(driver.lon - info.startLon) < 0.0001) {
                    info.endLat = 0.0
                    info.endLon = 0.0
                    info.marker.rotation = CarMarkerInfo.switchRotationType(driver.bearing)
                } else {
                    info.endLat = driver.lat
                    info.endLon = driver.lon
                    // The shorter turn, as for the taxi marker.
                    if (abs(info.toBearing - info.startBearing) > 180) {
                        if (info.toBearing > 180) info.toBearing -= 360 else info.toBearing += 360
                    }
                }
            }

            val gone = map.drivers.keys.filter { it !in ids }
            for (id in gone) {
                map.mapView.overlays.remove(map.drivers.remove(id)?.marker)
            }
        }

        map.driversAnimationStart = 0
        map.zoomHandler.postDelayed(map.updateNearbyDrivers, NEARBY_CAR_UPDATE_PERIOD)
        map.toggleAnimationThread()
        map.mapView.postInvalidate()
    }
}
