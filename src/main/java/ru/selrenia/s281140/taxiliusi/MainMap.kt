/*
 * Drives the osmdroid map through each stage of an order: picking an address, previewing a route,
 * searching for a car, waiting for the driver, the ride and its end. setState is the hub: each
 * state removes and adds overlays, then zoom() refits the camera. The overlays are stop markers,
 * the route line, a radar circle, the assigned taxi with its path to pickup, and nearby cars. One
 * Choreographer callback runs about every 40 ms, only after a resumed start, animating the radar,
 * the growing route and car movements. Methods that change overlays pause it, and
 * toggleAnimationThread restarts it while something still moves.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import androidx.core.os.HandlerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import org.osmdroid.api.IGeoPoint
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.Polyline

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Durations in ms, compared against Choreographer frame times converted to ms: one route draw-in
 * and one radar sweep.
 */
private const val ROUTE_ANIMATION_PERIOD = 2000
private const val RADAR_ANIMATION_PERIOD = 4000
internal const val NEARBY_CAR_UPDATE_PERIOD = 5000L
/**
 * Below this zoom, nearby cars are neither fetched nor shown.
 */
internal const val NEARBY_CARS_MINIMUM_ZOOM = 14.0

class MainMap(internal val mapView: MapView, private val context: Context, private val lifecycle: Lifecycle): DefaultLifecycleObserver {
    /**
     * isUser is true while a finger is on the map, which separates user gestures from programmatic
     * moves.
     */
    interface MapCallbacks {
        fun onScroll(event: ScrollEvent?, isUser: Boolean)
        fun  onZoom(event: ZoomEvent?, isUser: Boolean)
    }

    enum class MapState {
        DISABLED,
        GET_ADDRESS,
        SHOW_ROUTE,
        SEARCHING_CAR,
        WAITING_FOR_DRIVER,
        WAITING_FOR_CLIENT,
        ORDER_IN_PROGRESS,
        ORDER_COMPLETE
    }

    private val listenerCallbacks = ArrayList<MapCallbacks>()
    /**
     * Scroll events up to this time in ms come from moveTo and are not reported.
     */
    private var ignoreMapScrollUntil: Long = 0
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_OUTSIDE by the touch listener.
     */
    private var isUserTouch = false

    /**
     * onResume applies this state again.
     */
    private var currentState = MapState.GET_ADDRESS
    private var showCarsForGetAddress = true
    private var searchOverlay: CircleMapOverlay? = null
    private var stopMarkersOverlay: ItemizedIconOverlay<OverlayItem>? = null
    private val stopsMarkers = ArrayList<OverlayItem>()
    /**
     * The stops as "lon,lat;lon,lat" text; setStops compares against it to skip redrawing
     * unchanged stops.
     */
    private var routeCoordinates = ""
    private var stops: ArrayList<AddressInfo>? = null
    private var routePoints = ArrayList<GeoPoint>()
    private var routeLine: Polyline? = null
    /**
     * Bounds of the fetched route, used by zoom() in preview and completion.
     */
    private var routeRect: RectCoordinates? = null
    private var shouldShowRoute = false
    private var animateRoute = true
    /**
     * 0 means the next frame starts the route draw-in.
     */
    private var routeAnimationStart:Long = 0
    private var driverPathLine: Polyline? = null
    private var firstDriverLine: Polyline? = null
    /**
     * Restyles the current route line immediately.
     */
    var orderInProgress = false
        set(value) {
            field = value
            routeLine?.apply {
                setRouteColor(outlinePaint)
            }
        }
    /**
     * Number of route points currently drawn; it equals routePoints.size once the line is
     * complete.
     */
    private var routeProgress = 0

    /**
     * Nearby cars by id; each frame moves every car toward its end position.
     */
    internal val drivers = HashMap<Long, CarMarkerInfo>()
    /**
     * isNearbyDriversUpdating blocks overlapping fetches; shouldUpdateNearbyDrivers says whether
     * the current state wants polling.
     */
    internal var isNearbyDriversUpdating = false
    internal var shouldUpdateNearbyDrivers = false
    /**
     * A real change fetches nearby cars at once when polling is on; setting the same id does
     * nothing.
     */
    var cityId = 0
        set(value) {
            val changed = field != value
            field = value
            if(changed && shouldUpdateNearbyDrivers) {
                updateNearbyDrivers.run()
            }
        }

    /**
     * Three car icon sizes, chosen by getDriverIcon from the zoom level.
     */
    private val defaultCarIcon = VectorDrawableCompat.create(context.resources, R.drawable.ic_car2, context.theme)
    private val defaultCarIcon15 = VectorDrawableCompat.create(context.resources, R.drawable.ic_car1_5, context.theme)
    private val defaultCarIconSmall = VectorDrawableCompat.create(context.resources, R.drawable.ic_car, context.theme)
    private var lastZoom = 0.0

    private var taxiMarker: CarMarkerInfo? = null

    private var isAnimationRunning = false

    /**
     * Lock object for edits to mapView.overlays.
     */
    internal var layersSync = Any()
    /**
     * Carries both the delayed camera moves and queued nearby-car updates.
     */
    internal val zoomHandler = Handler(Looper.getMainLooper())
    private val zoomToken = Any()
    internal lateinit var updateNearbyDrivers: Runnable

    /**
     * Padding per edge in px, not a rectangle. In GET_ADDRESS it only shifts the map centre. For
     * example, top 100 and bottom 500 give a vertical offset of -200, half their difference. Other
     * states refit the camera.
     */
    var mapBounds: Rect = Rect(0, 0, 0, 0)
        set(value) {
            field = value

            if (currentState != MapState.GET_ADDRESS) {
                zoom()
            } else {
                mapView.setMapCenterOffset(-(field.right - field.left) / 2, -(field.bottom - field.top) / 2)
            }
        }
    /**
     * autoZoom turns off at the first user-dragged scroll; zoom() then leaves the camera alone
     * until the flag is set again.
     */
    var zoomAnimated = true
    var autoZoom = true

    init {
        lifecycle.addObserver(this)
        mapView.addMapListener(object: MapListener {
            // Programmatic scrolls inside the ignore window return early, so listeners and
            // autoZoom see only real ones.
            override fun onScroll(event: ScrollEvent): Boolean {
                if (System.currentTimeMillis() <= ignoreMapScrollUntil) {
                    return false
                }
                if (isUserTouch && autoZoom) {
                    autoZoom = false
                }

                listenerCallbacks.forEach {
                    it.onScroll(event, isUserTouch)
                }

                return false
            }

            override fun onZoom(event: ZoomEvent?): Boolean {
                listenerCallbacks.forEach {
                    it.onZoom(event, isUserTouch)
                }

                // Icon size and nearby-car visibility follow every zoom change.
                event?.apply {
                    updateIconsScale(zoomLevel)
                }
                return false
            }
        })
        // The up event that ends a tracked touch calls performClick and is consumed. Every other
        // event passes on to the map, so dragging still works.
        mapView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP && isUserTouch) {
                isUserTouch = false
                v.performClick()
                true
            } else {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    isUserTouch = true
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_OUTSIDE) {
                    isUserTouch = false
                }
                false
            }
        }
        // Fetches cars around the map centre, or around the first stop while a route is shown. It
        // skips when a fetch is running, the zoom is under 14, or no city is set.
        updateNearbyDrivers = Runnable {
            if (isNearbyDriversUpdating) {
                return@Runnable
            }
            if (mapView.zoomLevelDouble < NEARBY_CARS_MINIMUM_ZOOM) {
                return@Runnable
            }

            isNearbyDriversUpdating = true
            var centerPoint: IGeoPoint = mapView.mapCenter
            if (currentState == MapState.SHOW_ROUTE && stops != null && stops!!.size > 0 && stops!![0].lat != 0.0 && stops!![0].lon != 0.0) {
                // берем координаты от первой точки заказа
                centerPoint = GeoPoint(stops!![0].lat, stops!![0].lon)
            }
            if (cityId > 0) {
                getNearbyDrivers(
                    centerPoint.longitude,
                    centerPoint.latitude,
                    cityId,
                    NearbyDriversCallback(this)
                )
            }
        }
    }

    fun setGetAddressMode(showCars: Boolean) {
        showCarsForGetAddress = showCars
        setState(MapState.GET_ADDRESS)
    }

    fun addMapListener(listener: MapCallbacks) {
        listenerCallbacks.add(listener)
    }

    fun removeMapListener(listener: MapCallbacks) {
        listenerCallbacks.remove(listener)
    }

    val mapCenter: IGeoPoint get() {
        return mapView.mapCenter
    }

    /**
     * Stops any running animation first. With a duration, scrolls are ignored for that duration
     * plus 200 ms; for example, 500 ms ignores 700 ms. With 0, the map jumps without animation.
     */
    fun moveTo(point: GeoPoint, zoom: Double?, animationDuration: Long) {
        val controller = mapView.controller
        controller.stopAnimation(true)
        if (animationDuration != 0L) {
            val duration = when (animationDuration) {
                0L -> 200L
                else -> animationDuration
            }

            ignoreMapScrollUntil = System.currentTimeMillis() + duration + 200

            if (zoom != null) {
                controller.animateTo(point, zoom, animationDuration)
            } else {
                controller.animateTo(point, mapView.zoomLevelDouble, duration)
            }
        } else {
            controller.setCenter(point)
            if (zoom != null) {
                controller.setZoom(zoom)
            }
        }
    }

    /**
     * Removes the stop overlay and resets the key, so setStops treats the next stops with
     * coordinates as new.
     */
    private fun clearStopMarkers() {
        synchronized(layersSync) {
            if (stopMarkersOverlay != null) {
                mapView.overlays.remove(stopMarkersOverlay!!)
            }
        }
        routeCoordinates = ""
        stops = null
        stopsMarkers.clear()
    }

    /**
     * Marks at most six stops. The icon follows the stop's index, not its rank among drawn
     * markers, so a stop without coordinates leaves a gap in the numbering. Route states then
     * redraw the route, and searching puts the radar at the first stop.
     */
    private fun updateStops(newStops: ArrayList<AddressInfo>) {
        val size = if (newStops.size > 6) 6 else newStops.size
        for (i in newStops.indices) {
            if (i >= size) {
                break
            }

            // A stop counts as placed when either coordinate is non-zero.
            if (newStops[i].lat != 0.0 || newStops[i].lon != 0.0) {
                val marker = OverlayItem(
                    "",
                    "",
                    GeoPoint(newStops[i].lat, newStops[i].lon)
                )
                val drawableId = when (i) {
                    0 -> R.drawable.ic_position_1
                    1 -> R.drawable.ic_position_2
                    2 -> R.drawable.ic_position_3
                    3 -> R.drawable.ic_position_4
                    4 -> R.drawable.ic_position_5
                    5 -> R.drawable.ic_position_6
                    else -> R.drawable.ic_position_finish
                }
                marker.setMarker(VectorDrawableCompat.create(context.resources, drawableId, context.theme))
                marker.markerHotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER
                stopsMarkers.add(marker)
            }
        }

        stopMarkersOverlay = ItemizedIconOverlay(context, stopsMarkers, StopMarkerListener())
        synchronized(layersSync) {
            mapView.overlays.add(stopMarkersOverlay)
        }

        if (currentState == MapState.SHOW_ROUTE || currentState == MapState.WAITING_FOR_DRIVER || currentState == MapState.SEARCHING_CAR
            || currentState == MapState.WAITING_FOR_CLIENT || currentState == MapState.ORDER_IN_PROGRESS || currentState == MapState.ORDER_COMPLETE
        ) {
            showRoute()
        }

        if (currentState == MapState.SEARCHING_CAR) {
            synchronized(layersSync) {
                if (searchOverlay != null) {
                    mapView.overlays.remove(searchOverlay!!)
                }
                searchOverlay = CircleMapOverlay(
                    GeoPoint(
                        newStops[0].lat,
                        newStops[0].lon
                    ), 800f
                )
                mapView.overlays.add(0, searchOverlay)
            }
        }
    }

    /**
     * Builds the comparison key from lon,lat pairs; any stop at 0,0 empties it. For example,
     * [(30.1, 59.9), (30.3, 60.0)] gives "30.1,59.9;30.3,60.0", while [(30.1, 59.9), (0, 0)] gives
     * the same empty key as null.
     */
    fun setStops(value: ArrayList<AddressInfo>?) {
        val sb = StringBuilder()
        if (value != null) {
            for (address in value) {
                if (address.lon == 0.0 && address.lat == 0.0) {
                    sb.clear()
                    break
                }

                if (sb.isNotEmpty()) {
                    sb.append(";")
                }
                sb.append(address.lon)
                sb.append(",")
                sb.append(address.lat)
            }
        }

        // Only a changed key clears and redraws the markers, so repeated calls with the same stops
        // keep the current route.
        if (sb.toString() != routeCoordinates) {
            clearStopMarkers()
            routeCoordinates = sb.toString()
            stops = value
            if (value != null) {
                updateStops(value)
            }
        }
    }

    /**
     * Both states draw a 20 px anti-aliased stroke; only the colour value changes while the order
     * is in progress.
     */
    private fun setRouteColor(paint: Paint) {
        if (orderInProgress) {
            paint.color = 0xAAD92B44.toInt()
            paint.isAntiAlias = true
            paint.strokeWidth = 20.0f
        } else {
            paint.color = 0x88D92B44.toInt()
            paint.isAntiAlias = true
            paint.strokeWidth = 20.0f
        }
    }

    /**
     * The frame callback is stopped while the route state is reset, then toggleAnimationThread
     * decides whether it is still needed.
     */
    private fun hideRoute() {
        if (routeLine != null) {
            val shouldRestart = isAnimationRunning

            if (shouldRestart) {
                stopAnimationThread()
            }

            routePoints.clear()
            routeProgress = 0
            routeRect = null
            val overlay = routeLine!!
            routeLine = null
            synchronized(layersSync) {
                mapView.overlays.remove(overlay)
            }

            if (shouldRestart) {
                toggleAnimationThread()
            }
        }
    }

    /**
     * Asks getRoute for a path after removing the old line. When the answer comes, the line is
     * drawn only if shouldShowRoute is still set. It is drawn whole or grown from zero by the
     * frame callback, and SHOW_ROUTE refits the camera.
     */
    private fun showRoute() {
        if (stops == null) {
            return
        }

        hideRoute()

        if (stops != null) {
            getRoute(stops!!) { path: ArrayList<GeoPoint>, rect: RectCoordinates? ->
                routePoints = path
                routeRect = rect
                if (shouldShowRoute) {
                    routeAnimationStart = 0
                    if (!animateRoute) {
                        routeProgress = routePoints.size
                        drawRoute()
                    } else {
                        routeProgress = 0
                        toggleAnimationThread()
                    }
                    if (currentState == MapState.SHOW_ROUTE) {
                        zoom()
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh polyline from the first progress points; for example, progress 3 of 10 draws
     * the first three.
     */
    private fun getRouteLine(progress: Int): Polyline {
        val line = Polyline(mapView, true)
        line.infoWindow = null
        line.isGeodesic = true
        for (i in 0 until progress) {
            line.addPoint(routePoints[i])
        }

        setRouteColor(line.outlinePaint)
        return line
    }

    /**
     * A new line takes the old line's slot, so layer order is kept. A first line goes to index 0
     * and is drawn beneath the other overlays.
     */
    private fun drawRoute() {
        synchronized(layersSync) {
            var currentIndex = -1
            if (routeLine != null) {
                currentIndex = mapView.overlays.indexOf(routeLine)
            }

            routeLine = getRouteLine(routeProgress)
            if (currentIndex >= 0) {
                mapView.overlays[currentIndex] = routeLine
            } else {
                mapView.overlays.add(0, routeLine)
            }
        }
    }


    /**
     * The flags are set before showRoute, so the route answer uses them.
     */
    fun setShowRouteMode(stops: ArrayList<AddressInfo>, isAnimated: Boolean) {
        setStops(stops)
        shouldShowRoute = true
        animateRoute = isAnimated
        showRoute()
        setState(MapState.SHOW_ROUTE)
    }

    /**
     * Dashed 15 px stroke: 35 px dash, 20 px gap.
     */
    private fun setDriverPathStyle(paint: Paint?) {
        if (paint != null) {
            paint.color = 0xFF86B543.toInt()
            paint.isAntiAlias = true
            paint.strokeWidth = 15f
            paint.style = Paint.Style.STROKE
            paint.pathEffect = DashPathEffect(floatArrayOf(35f, 20f), 0f)
        }
    }

    /**
     * Removes every nearby-car marker and cancels a queued update. Only immediate turns polling
     * off, so zooming out keeps it ready to resume when the zoom returns to 14.
     */
    private fun stopNearbyDriversUpdate(immediate: Boolean) {
        if (immediate) {
            shouldUpdateNearbyDrivers = false
        }
        val shouldRestart = isAnimationRunning
        if (shouldRestart) {
            stopAnimationThread()
        }

        synchronized(layersSync) {
            for (info in drivers.values) {
                mapView.overlays.remove(info.marker)
            }
        }

        drivers.clear()
        isNearbyDriversUpdating = false
        zoomHandler.removeCallbacks(updateNearbyDrivers)
        if (shouldRestart) {
            toggleAnimationThread()
        }
    }

    /**
     * Above 16 the large icon, above 15 the middle one, otherwise the small one; zoom 15.5 gives
     * the middle icon.
     */
    internal fun getDriverIcon(zoom: Double): Drawable? {
        return if (zoom > 16) defaultCarIcon else if (zoom > 15) defaultCarIcon15 else defaultCarIconSmall
    }

    /**
     * Acts only while polling is wanted. lastZoom is updated in every case, so the next call sees
     * a crossing of 14; for example, 13.8 to 14.2 fetches cars and 14.2 to 13.8 removes them.
     */
    fun updateIconsScale(zoom: Double) {
        if (shouldUpdateNearbyDrivers) {
            val shouldRestart = isAnimationRunning
            if (shouldRestart) {
                stopAnimationThread()
            }

            // Neither crossing means the cars stay, and only their icon is swapped for the new
            // zoom.
            if (lastZoom < NEARBY_CARS_MINIMUM_ZOOM && zoom >= NEARBY_CARS_MINIMUM_ZOOM) {
                // надо показать иконки машин
                updateNearbyDrivers.run()
            } else if (lastZoom >= NEARBY_CARS_MINIMUM_ZOOM && zoom < NEARBY_CARS_MINIMUM_ZOOM) {
                // надо скрыть иконки машин
                stopNearbyDriversUpdate(false)
            } else {
                val icon = getDriverIcon(zoom)

                if (icon != null) {
                    for (key in drivers.keys) {
                        val marker = drivers[key]?.marker ?: continue
                        marker.icon = icon
                    }
                }
            }

            if (shouldRestart) {
                toggleAnimationThread()
            }
        }

        lastZoom = zoom
    }

    private fun hideRadar() {
        synchronized(layersSync) {
            if (searchOverlay != null) {
                mapView.overlays.remove(searchOverlay)
                searchOverlay = null
            }
        }
    }

    /**
     * Puts a CircleMapOverlay of size 800 at the first stop, at the bottom of the overlays, and
     * restarts the frame callback that drives its sweep.
     */
    private fun showRadar() {
        if (stops == null) {
            return
        }

        if (isAnimationRunning) {
            stopAnimationThread()
        }

        hideRadar()

        if (stops != null) {
            searchOverlay = CircleMapOverlay(
                GeoPoint(stops!![0].lat, stops!![0].lon),
                800f
            )
            mapView.overlays.add(0, searchOverlay)
        }

        toggleAnimationThread()
    }

    /**
     * Each mode setter updates the stops before the state, so setState works on the new stops.
     */
    fun setSearchingCarMode(stops: ArrayList<AddressInfo>) {
        setStops(stops)
        setState(MapState.SEARCHING_CAR)
    }

    fun setDisabledMode() {
        setState(MapState.DISABLED)
    }

    fun setWaitingForDriverMode(stops: ArrayList<AddressInfo>) {
        setStops(stops)
        setState(MapState.WAITING_FOR_DRIVER)
    }

    fun setWaitingForClientMode(stops: ArrayList<AddressInfo>) {
        setStops(stops)
        setState(MapState.WAITING_FOR_CLIENT)
    }

    fun setInProgressMode(stops: ArrayList<AddressInfo>) {
        setStops(stops)
        setState(MapState.ORDER_IN_PROGRESS)
    }

    fun setCompleteMode(stops: ArrayList<AddressInfo>) {
        setStops(stops)
        // A finished order has no taxi, so its marker goes before the state changes.
        setTaxiInfo(null, 0f, null, null)
        setState(MapState.ORDER_COMPLETE)
    }

    /**
     * Removes the taxi marker and both path-to-pickup lines.
     */
    private fun removeTaxiMarker() {
        if (taxiMarker != null) {
            if (taxiMarker?.marker != null) {
                mapView.overlays.remove(taxiMarker?.marker)
            }
            taxiMarker = null
        }
        if(driverPathLine != null) {
            mapView.overlays.remove(driverPathLine)
            driverPathLine = null
        }

        if(firstDriverLine != null) {
            mapView.overlays.remove(firstDriverLine)
            firstDriverLine = null
        }
    }

    /**
     * Applies a state from scratch, which is why onResume can call it to rebuild the map.
     */
    private fun setState(newState: MapState) {
        currentState = newState

        when (newState) {
            // Also clears overlays this class does not track.
            MapState.DISABLED -> {
                stopAnimationThread()

                clearStopMarkers()
                removeTaxiMarker()

                hideRoute()
                hideRadar()
                stopNearbyDriversUpdate(true)

                synchronized(layersSync) {
                    mapView.overlays.clear()
                }
            }

            // Address picking starts from an empty map; nearby cars appear only if
            // setGetAddressMode asked for them.
            MapState.GET_ADDRESS -> {
                stopAnimationThread()

                removeTaxiMarker()
                clearStopMarkers()
                hideRoute()
                hideRadar()
                shouldShowRoute = false

                synchronized(layersSync) {
                    mapView.overlays.clear()
                }

                // Starts polling only when it is off, so polls do not stack.
                if (showCarsForGetAddress) {
                    if (!shouldUpdateNearbyDrivers) {
                        shouldUpdateNearbyDrivers = true
                        updateNearbyDrivers.run()
                    }
                } else {
                    stopNearbyDriversUpdate(true)
                }
            }
            // Keeps the stops and route the caller drew, and shows nearby cars.
            MapState.SHOW_ROUTE -> {
                removeTaxiMarker()
                hideRadar()

                if (!shouldUpdateNearbyDrivers) {
                    shouldUpdateNearbyDrivers = true
                    updateNearbyDrivers.run()
                }
            }
            // Searching shows the radar, the route and nearby cars together.
            MapState.SEARCHING_CAR -> {
                removeTaxiMarker()
                showRadar()

                if (!shouldUpdateNearbyDrivers) {
                    shouldUpdateNearbyDrivers = true
                    updateNearbyDrivers.run()
                }

                shouldShowRoute = true
                showRoute()
            }
            // With a driver assigned, nearby cars go; the frame callback keeps running for the
            // taxi marker.
            MapState.WAITING_FOR_DRIVER -> {
                stopNearbyDriversUpdate(true)
                hideRadar()
                shouldShowRoute = true
                showRoute()
                toggleAnimationThread()
            }
            // The path-to-pickup lines are removed while the taxi marker stays.
            MapState.WAITING_FOR_CLIENT -> {
                stopAnimationThread()
                stopNearbyDriversUpdate(true)

                if(driverPathLine != null) {
                    mapView.overlays.remove(driverPathLine)
                    driverPathLine = null
                }

                if(firstDriverLine != null) {
                    mapView.overlays.remove(firstDriverLine)
                    firstDriverLine = null
                }

                hideRadar()

                shouldShowRoute = true
                showRoute()
            }
            // During the ride, frames keep running to move the taxi marker.
            MapState.ORDER_IN_PROGRESS -> {
                stopNearbyDriversUpdate(true)
                hideRadar()

                if(driverPathLine != null) {
                    mapView.overlays.remove(driverPathLine)
                    driverPathLine = null
                }

                if(firstDriverLine != null) {
                    mapView.overlays.remove(firstDriverLine)
                    firstDriverLine = null
                }

                shouldShowRoute = true
                showRoute()
                toggleAnimationThread()
            }
            // A completed order shows its whole route at once.
            MapState.ORDER_COMPLETE -> {
                stopAnimationThread()

                removeTaxiMarker()
                stopNearbyDriversUpdate(true)
                hideRadar()

                shouldShowRoute = true
                animateRoute = false
                showRoute()
            }
            else -> {}
        }

        // Every state except address picking and disabled refits the camera.
        if (newState == MapState.GET_ADDRESS || newState == MapState.DISABLED) {
            mapView.invalidate()
        } else {
            zoom()
        }
    }

    /**
     * Places or moves the assigned taxi. A new marker appears at once; an existing one gets a new
     * target and slides there from its current position over 12 s. Null location or icon removes
     * it.
     */
    fun setTaxiInfo(
        taxiLocation: GeoPoint?,
        taxiBearing: Float,
        taxiIcon: Drawable?,
        pathToPickup: ArrayList<GeoPoint>?
    ) {
        val shouldRestart = isAnimationRunning
        if (shouldRestart) {
            stopAnimationThread()
        }

        synchronized(layersSync) {
            if (taxiLocation != null && taxiIcon != null) {
                if (taxiMarker != null) {
                    taxiMarker!!.endLat = taxiLocation.latitude
                    taxiMarker!!.endLon = taxiLocation.longitude
                } else {
                    val marker = Marker(mapView)
                    marker.position = taxiLocation
                    marker.rotation = CarMarkerInfo.switchRotationType(taxiBearing)
                    marker.setAnchor(.5f, .5f)
                    marker.icon = taxiIcon
                    mapView.overlays.add(marker)

                    taxiMarker = CarMarkerInfo(marker)
                }

                taxiMarker!!.startLat = taxiMarker!!.marker.position.latitude
                taxiMarker!!.startLon = taxiMarker!!.marker.position.longitude

                // A move under 0.0001 degrees on both axes counts as none. The end resets to 0,0,
                // which the frame callback and zoom() read as no target.
                if (abs(taxiMarker!!.endLat - taxiMarker!!.startLat) < 0.0001 && abs(taxiMarker!!.endLon - taxiMarker!!.startLon) < 0.0001) {
                    taxiMarker!!.endLat = 0.0
                    taxiMarker!!.endLon = 0.0
                } else {
                    taxiMarker?.startBearing = CarMarkerInfo.switchRotationType(taxiMarker!!.marker.rotation)
                    taxiMarker!!.toBearing = CarMarkerInfo.calcBearing(
                        taxiMarker!!.startLat, taxiMarker!!.startLon,
                        taxiMarker!!.endLat, taxiMarker!!.endLon
                    )
                    // Unwraps the target so the turn takes the short way: from 350 to 10 becomes
                    // 350 to 370, and from 10 to 350 becomes 10 to -10.
                    if (abs(taxiMarker!!.toBearing - taxiMarker!!.startBearing) > 180) {
                        if (taxiMarker!!.toBearing > 180) {
                            taxiMarker!!.toBearing -= 360
                        } else {
                            taxiMarker!!.toBearing += 360
                        }
                    }
                }

                if(driverPathLine != null) {
                    mapView.overlays.remove(driverPathLine)
                    driverPathLine = null
                }

                if(firstDriverLine != null) {
                    mapView.overlays.remove(firstDriverLine)
                    firstDriverLine = null
                }

                val taxiLatLon = GeoPoint(taxiMarker!!.marker.position.latitude, taxiMarker!!.marker.position.longitude)

                // удаляем точки пока траектория движения не перестанет разворачиваться на сильный угол
                if(pathToPickup != null) {
                    var deleteCount = 0
                    for (i in 0 until pathToPickup.size - 1) {
                        val point1 = pathToPickup[i]
                        val point2 = pathToPickup[i + 1]
                        val bearing1 = CarMarkerInfo.calcBearing(taxiLatLon.latitude, taxiLatLon.longitude, point1.latitude, point1.longitude)
                        val bearing2 = CarMarkerInfo.calcBearing(point1.latitude, point1.longitude, point2.latitude, point2.longitude)
                        // The expression gives the turn angle in 0 to 180. For example, bearings 0
                        // and 170 give 170, so the point is dropped; 350 and 10 give 20, so
                        // dropping stops. The last point has no successor and is never dropped.
                        if(180 - abs(abs(bearing1 - bearing2) - 180) <= 90) {
                            break
                        }
                        deleteCount++
                    }
                    if(deleteCount > 0) {
                        pathToPickup.subList(0, deleteCount).clear()
                    }

                    // Draws the remaining path plus a connector from the taxi to the path's first
                    // point.
                    if(pathToPickup.isNotEmpty()) {
                        driverPathLine = Polyline(mapView, true)
                        driverPathLine!!.isGeodesic = true
                        for (point in pathToPickup) {
                            driverPathLine?.addPoint(point)
                        }
                        setDriverPathStyle(driverPathLine?.outlinePaint)
                        mapView.overlays.add(0, driverPathLine)

                        if(driverPathLine != null) {
                            firstDriverLine = Polyline(mapView, true)
                            setDriverPathStyle(firstDriverLine!!.outlinePaint)

                            firstDriverLine!!.addPoint(GeoPoint(driverPathLine!!.actualPoints[0].latitude, driverPathLine!!.actualPoints[0].longitude))
                            firstDriverLine!!.addPoint(taxiLatLon)

                            mapView.overlays.add(0, firstDriverLine)
                        }
                    }
                }
            } else {
                if(taxiMarker != null) {
                    mapView.overlays.remove(taxiMarker!!.marker)
                }
                taxiMarker = null
            }
        }

        // The slide clock restarts on the next frame.
        taxiAnimationStart = 0

        if (shouldRestart) {
            toggleAnimationThread()
        }

        zoom()
    }

    /**
     * Fits the camera to the current state. It takes the taxi's start and end, the first stop
     * except during the ride, and in preview and completion all stops and the route bounds. During
     * the ride it uses the taxi and a stop from the loop, plus any driver path lines. A single
     * point is centred, with a 1 km box in preview and search; otherwise the box is fitted into
     * the unpadded area. The move is posted 100 ms later, replacing a pending one.
     */
    internal fun zoom() {
        if(!autoZoom) {
            return
        }

        var north = 0.0
        var south = 0.0
        var east = 0.0
        var west = 0.0
        if (taxiMarker != null) {
            if (taxiMarker!!.endLat == 0.0 && taxiMarker!!.endLon == 0.0) {
                north = taxiMarker!!.startLat
                south = taxiMarker!!.startLat
                east = taxiMarker!!.startLon
                west = taxiMarker!!.startLon
            } else {
                north = max(taxiMarker!!.startLat, taxiMarker!!.endLat)
                south = min(taxiMarker!!.startLat, taxiMarker!!.endLat)
                east = max(taxiMarker!!.startLon, taxiMarker!!.endLon)
                west = min(taxiMarker!!.startLon, taxiMarker!!.endLon)
            }
        } else {
            // An inverted start (north -80, south 80, east -180, west 180) lets the first max or
            // min replace it; a box still inverted at the end means there is nothing to show.
            north = -80.0
            south = 80.0
            east = -180.0
            west = 180.0
        }

        var closestMarkerLat = 0.0
        var closestMarkerLon = 0.0
        if (stops != null) {
            for ((index, address) in stops!!.withIndex()) {
                val point = GeoPoint(address.lat, address.lon)
                if (point.latitude == 0.0 && point.longitude == 0.0) {
                    continue
                }

                if (currentState != MapState.ORDER_IN_PROGRESS && index == 0) {
                    north = max(north, point.latitude)
                    south = min(south, point.latitude)
                    east = max(east, point.longitude)
                    west = min(west, point.longitude)
                }

                if (currentState == MapState.ORDER_COMPLETE || currentState == MapState.SHOW_ROUTE) {
                    if (north == 0.0 || point.latitude > north) {
                        north = point.latitude
                    }
                    if (south == 0.0 || point.latitude < south) {
                        south = point.latitude
                    }
                    if (east == 0.0 || point.longitude > east) {
                        east = point.longitude
                    }
                    if (west == 0.0 || point.longitude < west) {
                        west = point.longitude
                    }
                }

                if (taxiMarker != null) {
                    if (currentState == MapState.ORDER_IN_PROGRESS && index > 0) {
                        val dist = sqrt(
                            (point.latitude - taxiMarker!!.startLat).pow(2.0) + (point.longitude - taxiMarker!!.startLon).pow(
                                2.0
                            )
                        )
                        if (dist < Double.MAX_VALUE) {
                            closestMarkerLat = point.latitude
                            closestMarkerLon = point.longitude
                        }
                    }
                }
            }
        }

        // Route bounds only widen the box.
        if (currentState == MapState.SHOW_ROUTE || currentState == MapState.ORDER_COMPLETE) {
            if (routeRect != null) {
                if (routeRect!!.north > north) {
                    north = routeRect!!.north
                }
                if (routeRect!!.south < south) {
                    south = routeRect!!.south
                }
                if (routeRect!!.east > east) {
                    east = routeRect!!.east
                }
                if (routeRect!!.west < west) {
                    west = routeRect!!.west
                }
            }
        }

        // The box is rebuilt from the taxi's start and end, where set, and the stop picked in the
        // loop, dropping everything gathered before.
        if (taxiMarker != null && currentState == MapState.ORDER_IN_PROGRESS) {
            val farNorth = if (taxiMarker!!.endLat != 0.0) max(taxiMarker!!.startLat, taxiMarker!!.endLat) else taxiMarker!!.startLat
            val farSouth = if (taxiMarker!!.endLat != 0.0) min(taxiMarker!!.startLat, taxiMarker!!.endLat) else taxiMarker!!.startLat
            val farEast = if (taxiMarker!!.endLon != 0.0) max(taxiMarker!!.startLon, taxiMarker!!.endLon) else taxiMarker!!.startLon
            val farWest = if (taxiMarker!!.endLon != 0.0) min(taxiMarker!!.startLon, taxiMarker!!.endLon) else taxiMarker!!.startLon

            north = max(closestMarkerLat, farNorth)
            south = min(closestMarkerLat, farSouth)
            east = max(closestMarkerLon, farEast)
            west = min(closestMarkerLon, farWest)
        }

        // Driver path lines widen the box in every state.
        if(driverPathLine != null) {
            north = max(north, driverPathLine!!.bounds.latNorth)
            south = min(south, driverPathLine!!.bounds.latSouth)
            east = max(east, driverPathLine!!.bounds.lonEast)
            west = min(west, driverPathLine!!.bounds.lonWest)
        }

        if(firstDriverLine != null) {
            north = max(north, firstDriverLine!!.bounds.latNorth)
            south = min(south, firstDriverLine!!.bounds.latSouth)
            east = max(east, firstDriverLine!!.bounds.lonEast)
            west = min(west, firstDriverLine!!.bounds.lonWest)
        }

        // Nothing was collected.
        if (north == -80.0 && south == 80.0 && east == -180.0 && west == 180.0) {
            return
        }

        // A single point, such as a taxi at rest, has no zoom level to fit, so it is centred
        // instead.
        if (north == south || west == east) {
            // Removing the posts under zoomToken cancels any earlier zoom still queued; a queued
            // updateNearbyDrivers run stays.
            zoomHandler.removeCallbacksAndMessages(zoomToken)
            val centerLat = north
            val centerLon = east
            // The offset is applied again at run time, so the latest mapBounds is used.
            HandlerCompat.postDelayed(zoomHandler, {
                mapView.setMapCenterOffset(-(mapBounds.right - mapBounds.left) / 2, -(mapBounds.bottom - mapBounds.top) / 2)
                if (currentState == MapState.SHOW_ROUTE || currentState == MapState.SEARCHING_CAR) {
                    val radius = 1000.0 // meters
                    val radiusEarth = 6378137.0

                    // calculating radius in degrees of latitude
                    val offsetLatitude = (radius / radiusEarth) * (180 / Math.PI)
                    // radius in degrees of longitude with respect to distance from equator
                    val offsetLongitude = offsetLatitude / Math.cos(Math.toRadians(centerLat))

                    // For example, at latitude 60 a 1000 m radius gives about 0.009 degrees of
                    // latitude and 0.018 degrees of longitude.
                    val minLat = centerLat - offsetLatitude
                    val maxLat = centerLat + offsetLatitude
                    val minLon = centerLon - offsetLongitude
                    val maxLon = centerLon + offsetLongitude

                    val bounds = BoundingBox(maxLat, maxLon, minLat, minLon)
                    mapView.zoomToBoundingBox(bounds, zoomAnimated)
                } else {
                    if (zoomAnimated) {
                        mapView.controller.animateTo(GeoPoint(centerLat, centerLon))
                    } else {
                        mapView.controller.setCenter(GeoPoint(centerLat, centerLon))
                    }
                }
            }, zoomToken, 100)
        } else {
            val bounds = BoundingBox(north, east, south, west)
            val margin = 300

            // Available size is the view minus the padding on both sides and the margin; for
            // example, width 1080 with no side padding gives 780 px.
            val desiredZoom = MapView.getTileSystem().getBoundingBoxZoom(bounds, mapView.measuredWidth - mapBounds.right - mapBounds.left - margin, mapView.measuredHeight - mapBounds.top - mapBounds.bottom - margin)
            // NaN or a zoom beyond the maximum falls back to the maximum, then the result is
            // clamped to the map's zoom range.
            val correctedZoom = if (desiredZoom.isNaN() || desiredZoom > mapView.maxZoomLevel) mapView.maxZoomLevel else desiredZoom
            val desiredZoomNormalized = min(mapView.maxZoomLevel.toDouble(), correctedZoom.coerceAtLeast(mapView.minZoomLevel))
            // Uses the centre that accounts for boxes crossing the 180 degree meridian.
            val center = bounds.centerWithDateLine

            zoomHandler.removeCallbacksAndMessages(zoomToken)
            HandlerCompat.postDelayed(zoomHandler, {
                mapView.setMapCenterOffset(-(mapBounds.right - mapBounds.left) / 2, -(mapBounds.bottom - mapBounds.top) / 2)
                val controller = mapView.controller
                if (zoomAnimated) {
                    controller.animateTo(center, desiredZoomNormalized, 200L)
                } else {
                    controller.setCenter(center)
                    controller.setZoom(desiredZoomNormalized)
                }
            }, zoomToken, 100)
        }
    }

    /**
     * 0 makes the next frame restart the 6 s slide of nearby cars.
     */
    internal var driversAnimationStart: Long = 0
    private var taxiAnimationStart: Long = 0

    private val interpolator: Interpolator = LinearInterpolator()
    private val radarInterpolator: Interpolator = AccelerateInterpolator()
    private val choreographer = Choreographer.getInstance()
    /**
     * Each frame converts the frame time from ns to ms and advances four things. The radar loops
     * every 4 s with acceleration, the route grows over 2 s after a 1 s pause, nearby cars slide
     * over 6 s, and the taxi over 12 s. Markers turn only during the first fifth of a slide.
     */
    private val animationCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if(!isAnimationRunning) {
                return
            }

            var needRedraw = false
            if(searchOverlay != null) {
                if (searchOverlay!!.animationStartTime != 0L) {
                    // For example, 1000 ms in gives 0.25 linear progress, which the default
                    // accelerate curve makes 0.0625.
                    val diff = (frameTimeNanos - searchOverlay!!.animationStartTime) / 1000000
                    if (diff > RADAR_ANIMATION_PERIOD) {
                        searchOverlay!!.animationStartTime = frameTimeNanos
                        searchOverlay!!.progress = 0f
                    } else {
                        val progress = diff.toFloat() / RADAR_ANIMATION_PERIOD
                        searchOverlay!!.progress = radarInterpolator.getInterpolation(progress)
                    }
                    needRedraw = true
                } else {
                    searchOverlay!!.animationStartTime = frameTimeNanos
                }
            }

            if (routePoints.isNotEmpty()) {
                if(routeAnimationStart == 0L) {
                    // The first frame only schedules the draw-in. The start is set 1 s ahead, so
                    // routeDiff stays negative and nothing is drawn until then.
                    routeAnimationStart = (1000000000L + frameTimeNanos)
                } else if (routeProgress < routePoints.size) {
                    val routeDiff = (frameTimeNanos - routeAnimationStart) / 1000000

                    if(routeDiff >= 0) {
                        val duration = ROUTE_ANIMATION_PERIOD.toLong()
                        routeProgress = if (routeDiff >= duration) {
                            routePoints.size
                        } else {
                            // For example, 500 ms into a 120-point route gives 0.25 × 120 = 30
                            // points.
                            val progress = routeDiff.toFloat() / duration
                            (progress * routePoints.size).toInt()
                        }
                        drawRoute()
                        needRedraw = true
                    }
                }
            }


            if(drivers.isNotEmpty()) {
                if (driversAnimationStart == 0L) {
                    driversAnimationStart = frameTimeNanos
                } else {
                    val driversDiff = (frameTimeNanos - driversAnimationStart) / 1000000
                    // For example, 3000 ms gives 0.5, halfway between start and end.
                    val driversProgress = if (driversDiff < 6000) {
                        driversDiff / 6000f
                    } else {
                        1f
                    }

                    for (key in drivers.keys) {
                        val info = drivers[key]
                        // Cars without an end position stay where they are.
                        if (info == null || (info.endLat == 0.0 && info.endLon == 0.0)) {
                            continue
                        }

                        info.marker.position = GeoPoint(
                            info.startLat * (1 - driversProgress) + info.endLat * driversProgress,
                            info.startLon * (1 - driversProgress) + info.endLon * driversProgress
                        )

                        // The bearing blends during the first 20%, with progress × 5 running from
                        // 0 to 1. Adding 360 and taking % 360 brings 370 back to 10 and -10 to
                        // 350.
                        if (driversProgress <= 0.2) {
                            var fromBearing = ((1 - driversProgress * 5) * info.startBearing + driversProgress * 5 * info.toBearing);
                            fromBearing = (fromBearing + 360) % 360
                            info.marker.rotation = CarMarkerInfo.switchRotationType(fromBearing)
                        }
                        needRedraw = true
                    }
                }
            }

            var taxiRedrawn = false
            taxiMarker?.apply {
                if (taxiAnimationStart == 0L) {
                    taxiAnimationStart = frameTimeNanos
                } else {
                    val taxiDiff = (frameTimeNanos - taxiAnimationStart) / 1000000
                    // The same blend as for cars, over 12 s, so turning takes the first 2.4 s.
                    val taxiProgress = if (taxiDiff < 12000) {
                        taxiDiff / 12000f
                    } else {
                        1f
                    }

                    if(this.endLat != 0.0 || this.endLon != 0.0) {
                        val taxiLatLon = GeoPoint(
                            this.startLat * (1 - taxiProgress) + this.endLat * taxiProgress,
                            this.startLon * (1 - taxiProgress) + this.endLon * taxiProgress
                        )

                        taxiMarker?.marker?.position = taxiLatLon

                        if (taxiProgress <= 0.2) {
                            var fromBearing = ((1 - taxiProgress * 5) * this.startBearing + taxiProgress * 5 * this.toBearing);
                            fromBearing = (fromBearing + 360) % 360
                            taxiMarker?.marker?.rotation = CarMarkerInfo.switchRotationType(fromBearing)
                        }

                        // the segment from the taxi to the start of the path follows the animated taxi position
                        driverPathLine?.apply {
                            // A connector no longer among the overlays is forgotten rather than
                            // added again.
                            val idx = if(firstDriverLine != null) mapView.overlays.indexOf(firstDriverLine) else -1
                            if (idx == -1) {
                                firstDriverLine = null
                            } else {
                                val newInfoLine = Polyline(mapView, true)
                                setDriverPathStyle(newInfoLine.outlinePaint)
                                newInfoLine.addPoint(GeoPoint(actualPoints[0].latitude, actualPoints[0].longitude))
                                newInfoLine.addPoint(taxiLatLon)

                                firstDriverLine = newInfoLine
                                mapView.overlays[idx] = newInfoLine
                            }
                        }

                        // This postInvalidate also covers the frame's other changes, hence
                        // taxiRedrawn.
                        mapView.postInvalidate()
                        taxiRedrawn = true
                    }
                }
            }

            if(!taxiRedrawn && needRedraw) {
                mapView.postInvalidate()
            }

            // Reschedules about 25 times a second, and stops once isAnimationRunning is cleared.
            if(isAnimationRunning) {
               choreographer.postFrameCallbackDelayed(this, 40)
           }
        }
    }

    /**
     * Starts only when resumed; onResume applies the state again, which restarts frames where the
     * state needs them.
     */
    private fun startAnimationThread() {
        if(isAnimationRunning) {
            return
        }

        if(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            isAnimationRunning = true
            choreographer.postFrameCallback(animationCallback)
        }
    }

    internal fun stopAnimationThread() {
        if(!isAnimationRunning) {
            return
        }

        isAnimationRunning = false
        choreographer.removeFrameCallback(animationCallback)
    }

    /**
     * Frames are needed while searching, waiting for the driver or riding, while nearby cars
     * exist, or while the route is not fully drawn.
     */
    internal fun toggleAnimationThread() {
        if (currentState == MapState.SEARCHING_CAR || currentState == MapState.WAITING_FOR_DRIVER
            || currentState == MapState.ORDER_IN_PROGRESS || drivers.isNotEmpty() || routeProgress < routePoints.size) {
            startAnimationThread()
        } else {
            stopAnimationThread()
        }
    }

    /**
     * Stops nearby-car polling but leaves the markers in place; setState in onResume turns polling
     * back on where the state uses it.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)

        shouldUpdateNearbyDrivers = false
        isNearbyDriversUpdating = false
        zoomHandler.removeCallbacks(updateNearbyDrivers)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        setState(currentState)
    }

    fun zoomIn() {
        if(mapView.canZoomIn()) {
            mapView.controller.zoomIn()
        }
    }

    fun zoomOut() {
        if(mapView.canZoomOut()) {
            mapView.controller.zoomOut()
        }
    }
}
