/*
 * Robolectric tests that drive the main activity through location permission, city choice, pickup
 * lookup, address search, saved addresses and the route screen. Each test reaches the new-order
 * screen, feeds simulated GPS positions through the shadow LocationManager, and sends clicks and
 * touch events. It then polls with until, which advances the main looper in step with wall-clock
 * time until a condition holds or 15 seconds pass. Results are read back from the stored order
 * (loadOrderInfo(0L)), taxiInfo, the map's centre, zoom and driver markers, and the visible views.
 * The helpers dereference the activity and its map with !!, so they need a launched activity.
 */
package ru.selrenia.s281140.taxiliusi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.abs

/** Location, city, pickup, address search, saved addresses, route and cars (issue 4: J3, J4, J11, J12, J13, J16). */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Non-null assertion: fails if the activity has no map yet, so use it only after launch.
     */
    private val map get() = activity.mainMap!!

    /** Runs the main looper with its clock kept up with real time, so delayed posts and animations run. */
    private fun run(millis: Long) {
        // The looper's clock advances by the real time that passed, not by fixed steps. For
        // example, run(50) makes about five 10 ms sleeps, each followed by an idleFor of the
        // measured gap, so handlers posted with delays fire at about their real due time.
        val end = System.currentTimeMillis() + millis
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }

    /**
     * Polls every ~50 ms of looper time; after 15 s of wall-clock time, check throws
     * IllegalStateException with the diagnostic message built below.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            // The message dumps fragments, city, map centre and zoom, pickup, car count and
            // coordinates, so a timeout shows which part never settled.
            check(System.currentTimeMillis() < end) { "timed out waiting: main=${mainFragment()} sheet=${sheetFragment()} city=${activity.taxiInfo?.currentCity_2} centre=${map.mapCenter} zoom=${map.mapView.zoomLevelDouble} pickup=${pickup()?.let { "${it.lat},${it.lon},${it.precision}" }} cars=${map.drivers.size} coords=${activity.currentCoords}" }
            run(50)
        }
    }

    private fun <T : View> v(id: Int): T = activity.findViewById<T>(id)!!
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int) = v<View>(id).performClick()
    /**
     * The pickup is the first address of the order stored under id 0; getOrNull gives null while
     * the list is empty.
     */
    private fun pickup() = activity.loadOrderInfo(0L)?.addresses?.getOrNull(0)
    /**
     * Both axes must lie within 1e-4 degrees of the map centre; for example, a centre at 56.81049
     * still counts as near 56.8105.
     */
    private fun near(lat: Double, lon: Double) = abs(map.mapCenter.latitude - lat) < 1e-4 && abs(map.mapCenter.longitude - lon) < 1e-4

    private fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Accuracy 5 m and the current time are set on the location.
     */
    private fun fix(lat: Double, lon: Double) = shadowOf(locationManager).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis() })

    /** The first screen once the first fix has been looked up as the pickup. */
    private fun newOrderWithPickup() {
        grantLocation()
        launchToNewOrder()
        // Lets the screen settle before the position arrives, so that arrival is the first
        // position the screen sees.
        run(700)
        fix(56.8105, 61.3210)
        // Waits for both the stored pickup and its label, since the label is filled in after the
        // lookup.
        until { pickup() != null && text(R.id.tvPickup).isNotEmpty() }
    }

    /** The user types into the address field, one key at a time. */
    private fun type(s: String) {
        val et = v<EditText>(R.id.etAddress)
        et.requestFocus()
        // Appending one character at a time fires a separate text change for each key, so per-key
        // handling (such as replacing the placeholder) runs as it would for real typing.
        s.forEach { et.text!!.append(it.toString()) }
        run(400)
    }

    private fun openPickupSearch() {
        click(R.id.cvPickupAddress)
        // The fragment must be resumed, not just attached, before its views take clicks.
        until { mainFragment() is FragmentGetAddress && mainFragment()!!.isResumed }
        run(300)
    }

    /** A finger drag across the map. */
    private fun drag(dx: Float) {
        val mv = map.mapView
        val t = SystemClock.uptimeMillis()
        // The drag starts at the centre of the map view, where the pin sits.
        val x = mv.width / 2f; val y = mv.height / 2f
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves, 16 ms apart, each a tenth of dx: for dx = -200 the finger passes x-20, x-40 …
        // x-200, and it lifts at t+200.
        for (i in 1..10) mv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0))
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y, 0))
    }

    /**
     * Sorting by key gives a fixed order, so two snapshots can be compared with == to see whether
     * any car moved.
     */
    private fun carPositions() = map.drivers.toSortedMap().values.map { it.marker.position.latitude to it.marker.position.longitude }

    // ---------- J3 ----------

    @Test
    fun findMeAsksWhyThenAsksAgainAndFollowsTheFix() {
        launchToNewOrder()
        until { sheetFragment() is FragmentAllowGPS }
        run(800)
        click(R.id.bYes)
        // The shadow records the last permission request; its request code and permissions are
        // checked against LOCATION and fine location.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(LOCATION, asked.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        until { sheetFragment() == null }

        // Permission is granted in the shadow before the callback is delivered, so any permission
        // check made during the result handling sees it as granted.
        grantLocation()
        activity.onRequestPermissionsResult(LOCATION, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        click(R.id.fabFindMe)
        until { v<View>(R.id.fabLocationProgress).visibility == View.VISIBLE }

        fix(56.8105, 61.3210)
        until { near(56.8105, 61.3210) && pickup()?.let { abs(it.lat - 56.8105) < 1e-4 } == true }
        // The first position is shown at zoom 16.
        assertEquals(16.0, map.mapView.zoomLevelDouble, 0.01)
        assertNotEquals(View.VISIBLE, v<View>(R.id.fabLocationProgress).visibility)
        // lon/lat go out empty (the "" format), so the stand-in can only answer "a point on the map"
        assertEquals(app.getString(R.string.coordinates_address_title), text(R.id.tvPickup))
        assertEquals(View.VISIBLE, v<View>(R.id.bNewDestination).visibility)
    }

    @Test
    fun locationOffSheetOnceAndFindMeOnPickupSearchTakesTheFixCity() {
        grantLocation()
        // Location is off but permission is granted, so the enable-location sheet appears instead
        // of the permission prompt.
        shadowOf(locationManager).setLocationEnabled(false)
        launchToNewOrder()
        until { sheetFragment() is FragmentEnableGPS }
        run(800)
        click(R.id.bYes)
        until { sheetFragment() == null && pickup() != null }

        openPickupSearch()
        click(R.id.fabMyLocation)
        until { sheetFragment() is FragmentEnableGPS }
        // Declining the sheet still leaves the search waiting for a position, as the progress
        // check below shows.
        click(R.id.bNo)
        until { sheetFragment() == null && v<View>(R.id.fabLocationProgress).visibility == View.VISIBLE }

        // location back on: the first fix moves the pin and get_city_by_lonlat names its city
        shadowOf(locationManager).setLocationEnabled(true)
        // The location switch and the GPS provider are both turned back on before the second tap.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click(R.id.fabMyLocation)
        fix(55.7610, 60.7120)
        // (the world view's zoom stays, so the centre is only roughly the fix)
        until { activity.taxiInfo!!.currentCity_2 == 2 && abs(map.mapCenter.latitude - 55.761) < 0.5 }
        until { text(R.id.etAddress) == app.getString(R.string.coordinates_address_title) }

        activity.onBackPressed()
        until { mainFragment() is FragmentNewOrderFirst && mainFragment()!!.isResumed }
        // After going back, the city field shows the name for city 2.
        assertEquals("Озёрск", text(R.id.atvCities))
    }

    // ---------- J4 ----------

    @Test
    fun pickingACityMovesTheMapToItsCentreAndFetchesItsCars() {
        newOrderWithPickup()
        click(R.id.bMenu)
        click(R.id.bMenu)
        val atv = v<AutoCompleteTextView>(R.id.atvCities)
        assertEquals(View.VISIBLE, v<View>(R.id.tilCurrentCity).visibility)
        // Before any change the field shows Заречный.
        assertEquals("Заречный", atv.text.toString())

        atv.showDropDown()
        run(100)
        // Selects the second row of the drop-down; performCompletion applies it as if the user had
        // tapped it.
        atv.listSelection = 1
        atv.performCompletion()
        // Car keys divided by 100 must equal the city id, for example key 205 gives 2, so every
        // car shown belongs to city 2; the pickup latitude must also drop below 56.
        until { near(55.76, 60.71) && map.drivers.isNotEmpty() && map.drivers.keys.all { it / 100 == 2L } && pickup()!!.lat < 56.0 }
        assertEquals(2, activity.taxiInfo!!.currentCity_2)
        // The map shows exactly the seeded cars whose cityId is 2, no more and no fewer.
        assertEquals(standin.server.Seed.drivers.count { it.cityId == 2 }, map.drivers.size)
        assertEquals(2, activity.loadOrderInfo(0L)!!.city_id)
        // A city change frames the map at zoom 14, not the zoom 16 used for a position.
        assertEquals(14.0, map.mapView.zoomLevelDouble, 0.01)
        assertEquals("Озёрск", atv.text.toString())
        assertEquals("+7 (351) 300-20-20", text(R.id.tvTaxiPhone))

        // the same city again, or an unknown one, changes nothing
        drag(-150f)
        // The map is first moved off the city centre, so a repeated move to it would show up as a
        // changed centre.
        until { !near(55.76, 60.71) }
        val centre = map.mapCenter.latitude to map.mapCenter.longitude
        // The first call repeats the current city and the second uses an unknown id; after both,
        // centre and city must be unchanged.
        activity.changeCurrentCity(2, true)
        activity.changeCurrentCity(-1, true)
        run(500)
        assertEquals(centre, map.mapCenter.latitude to map.mapCenter.longitude)
        assertEquals(2, activity.taxiInfo!!.currentCity_2)

        // the menu lists Озёрск's pages: no "Акции", and "Водителям" opens Озёрск's page
        run(1000)
        click(R.id.bMenu)
        val rv = v<RecyclerView>(R.id.rvMainMenu)
        // The list is measured and laid out by hand at 600×3000 px so its rows exist as children;
        // childCount counts only laid-out rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 600, 3000)
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) as TextView }
        assertTrue(rows.none { it.text == "Акции" })
        rows.first { it.text == "Водителям" }.performClick()
        // The page is loaded with loadDataWithBaseURL; the shadow keeps the last data, which must
        // mention Озёрске.
        until { mainFragment() is FragmentCustomPage && shadowOf(v<WebView>(R.id.wvPage)).lastLoadDataWithBaseURL?.data?.contains("Озёрске") == true }
    }

    // ---------- J11 ----------

    @Test
    fun draggingTheMapLooksUpThePickupUnderThePin() {
        newOrderWithPickup()
        drag(-200f)
        // A leftward drag of 200 px must move the centre east past longitude 61.3215, and the
        // pickup must then match the centre to within 1e-6.
        until { abs(pickup()!!.lon - map.mapCenter.longitude) < 1e-6 && pickup()!!.lon > 61.3215 }
        assertEquals(map.mapCenter.latitude, pickup()!!.lat, 1e-6)
        assertEquals(app.getString(R.string.coordinates_address_title), text(R.id.tvPickup))
        // A dragged pickup is not marked out of service.
        assertEquals(View.GONE, v<View>(R.id.tvPickupOutOfService).visibility)
    }

    @Test
    fun leavingTheAddressSearchAtOnceOrBeforeItsCheckAnswers() {
        newOrderWithPickup()
        click(R.id.cvPickupAddress)
        waitUntil { mainFragment() is FragmentGetAddress && mainFragment()!!.isResumed }
        // The fragment is kept so that its view can be seen to be torn down after the first back
        // press.
        val ga = mainFragment()!!
        // closed before its choose button fades in, then again before its check of the text answers
        activity.onBackPressed()
        waitUntil { ga.view == null }
        run(800)
        openPickupSearch()
        v<EditText>(R.id.etAddress).requestFocus()
        v<EditText>(R.id.etAddress).setText("")
        type("Мира 15")
        // The choose click, the back press and 800 ms of looping all happen while this thread
        // holds the monitor of server.state; run(500) runs only after the monitor is released.
        synchronized(server.state) {
            click(R.id.bChoose)
            activity.onBackPressed()
            run(800)
        }
        run(500)
        // Whatever answers afterwards, the screen must end on the first new-order screen.
        assertTrue(mainFragment() is FragmentNewOrderFirst)
    }

    @Test
    fun outOfServicePickupStaysOverAFixAndNewDestinationOnlyToasts() {
        grantLocation()
        launchToNewOrder()
        run(800)
        // no pickup yet (no fix): the card does nothing
        click(R.id.cvPickupAddress)
        run(300)
        // With no stored pickup the card click leaves the screen unchanged.
        assertTrue(mainFragment() is FragmentNewOrderFirst)

        // with a fix at hand the stored pickup still wins over it
        fix(56.8105, 61.3210)
        until { pickup() != null }
        activity.saveOrderInfo(Order().apply {
            // The seventh and eighth arguments are longitude then latitude, so this pickup sits at
            // lat 10, lon 30, as near(10.0, 30.0) below confirms.
            addresses.add(AddressInfo("", "", "ул. Ленина", "50", "", "", 30.0, 10.0, CheckAddressResultCode.OUT_OF_SERVICE, 0, ""))
        })
        activity.showNewOrderFirst()
        until { mainFragment()?.isResumed == true && v<View>(R.id.tvPickupOutOfService).visibility == View.VISIBLE }
        // The assertions are repeated after 1.5 s, so later position updates must not replace the
        // out-of-service pickup or hide its warning.
        run(1500)
        assertEquals(View.VISIBLE, v<View>(R.id.tvPickupOutOfService).visibility)
        // The label joins street and house with ", ".
        assertEquals("ул. Ленина, 50", text(R.id.tvPickup))
        assertTrue(near(10.0, 30.0))
        click(R.id.bNewDestination)
        run(300)
        assertEquals(app.getString(R.string.pickup_out_of_service_message), ShadowToast.getTextOfLatestToast())
        assertTrue(mainFragment() is FragmentNewOrderFirst)
    }

    // ---------- J12 ----------

    @Test
    fun typingOverThePointPlaceholderAndChoosingAFoundAddress() {
        newOrderWithPickup()
        openPickupSearch()
        assertEquals(app.getString(R.string.coordinates_address_title), text(R.id.etAddress))
        val zoom = map.mapView.zoomLevelDouble
        click(R.id.bZoomIn)
        // Each zoom button changes the level by exactly one step.
        until { map.mapView.zoomLevelDouble == zoom + 1 }
        click(R.id.bZoomOut)
        until { map.mapView.zoomLevelDouble == zoom }
        run(1000)

        // a key typed over the placeholder starts a new address with that key alone
        type("М")
        assertEquals("М", text(R.id.etAddress))
        type("ира 15")
        assertEquals("Мира 15", text(R.id.etAddress))
        click(R.id.bChoose)
        until { mainFragment() is FragmentNewOrderFirst && mainFragment()!!.isResumed }
        until { text(R.id.tvPickup).let { it.contains("Мира") && it.contains("15") } }
        // A found address is stored with precision OK, and the map centres on its coordinates.
        assertEquals(CheckAddressResultCode.OK, pickup()!!.precision)
        assertTrue(near(pickup()!!.lat, pickup()!!.lon))
    }

    @Test
    fun chooseWithTextTheCheckDoesNotConfirm() {
        newOrderWithPickup()
        // Заречный takes free text: a street without a house goes as typed, with no coordinates
        openPickupSearch()
        v<EditText>(R.id.etAddress).requestFocus()
        v<EditText>(R.id.etAddress).setText("")
        type("Мира")
        click(R.id.bChoose)
        until { mainFragment() is FragmentNewOrderFirst && mainFragment()!!.isResumed }
        // Unconfirmed text is stored with precision ERROR, the text as title, and longitude
        // exactly 0.
        assertEquals(CheckAddressResultCode.ERROR, pickup()!!.precision)
        assertEquals("Мира", pickup()!!.title)
        assertEquals(0.0, pickup()!!.lon, 0.0)

        // Озёрск does not: an unknown or empty text stays on the screen with the error
        activity.changeCurrentCity(2, true)
        run(500)
        openPickupSearch()
        v<EditText>(R.id.etAddress).requestFocus()
        v<EditText>(R.id.etAddress).setText("")
        type("Нетакойулицы")
        click(R.id.bChoose)
        // In city 2 the choose button shows wrong_address_error and does not leave the search.
        until { v<TextInputLayout>(R.id.tilAddress).error != null }
        assertEquals(app.getString(R.string.wrong_address_error), v<TextInputLayout>(R.id.tilAddress).error.toString())
        v<EditText>(R.id.etAddress).setText("")
        run(300)
        click(R.id.bChoose)
        // An empty field is refused the same way, and the search fragment stays.
        until { v<TextInputLayout>(R.id.tilAddress).error != null }
        assertTrue(mainFragment() is FragmentGetAddress)
    }

    // ---------- J13 ----------

    @Test
    fun tappingASavedAddressMakesItTheDestination() {
        newOrderWithPickup()
        val strip = v<RecyclerView>(R.id.svAddresses)
        val saved = AddressInfo("Свердловская обл.", "Заречный", "ул. Ленина", "40", "Вокзал", "railway",
            61.35, 56.81, CheckAddressResultCode.OK, 7, "")
        // what get_user_addresses gives once parsed (its split literal leaves the text unparsed)
        (strip.adapter as UserAddressesAdapter).setAddresses(arrayListOf(saved))
        // Visibility is set by hand, since the strip is filled directly rather than from a server
        // reply.
        strip.visibility = View.VISIBLE
        run(300)
        // run(300) above lets the strip lay out; otherwise no view holder exists at position 0.
        strip.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { mainFragment() is FragmentNewOrderSecond }
        // drop(1) skips the pickup, so the only destination must carry the saved address's id 7.
        assertEquals(listOf(7), activity.loadOrderInfo(0L)!!.addresses.drop(1).map { it.userAddressId })
    }

    // ---------- J16 ----------

    @Test
    fun twoStopsDrawTheRouteAndNearbyCarsKeepMoving() {
        newOrderWithPickup()
        openPickupSearch()
        type("Мира 15")
        click(R.id.bChoose)
        // Cars must be present before the destination step, since the later checks compare their
        // positions.
        until { mainFragment() is FragmentNewOrderFirst && mainFragment()!!.isResumed && map.drivers.isNotEmpty() }

        // the destination: the pin dragged to a point on the map
        click(R.id.bNewDestination)
        until { mainFragment() is FragmentGetAddress && mainFragment()!!.isResumed }
        run(1500)
        drag(-200f)
        until { text(R.id.etAddress) == app.getString(R.string.coordinates_address_title) }
        run(1000)
        click(R.id.bChoose)
        // A Polyline overlay is how a drawn route is detected; cars must still be shown alongside
        // it.
        until { mainFragment() is FragmentNewOrderSecond && map.mapView.overlays.any { it is Polyline } && map.drivers.isNotEmpty() }
        assertEquals(2, activity.loadOrderInfo(0L)!!.addresses.size)

        // a drag turns auto-zoom off; its button frames the route again, and the cars keep coming
        drag(-100f)
        // The auto-zoom button appears only once a drag has turned auto-zoom off.
        until { v<View>(R.id.fabAutoZoom).visibility == View.VISIBLE }
        click(R.id.fabAutoZoom)
        run(300)
        // re-framing keeps the next car fetch (it used to drop it, and the cars froze)
        assertTrue(map.zoomHandler.hasCallbacks(map.updateNearbyDrivers) || map.isNearbyDriversUpdating)
        val before = carPositions()
        // Waits until at least one car marker has a new position.
        until { carPositions() != before }

        // Jumping to zoom 12 at the same centre with no animation must clear every car marker.
        map.moveTo(org.osmdroid.util.GeoPoint(map.mapCenter), 12.0, 0L)
        until { map.drivers.isEmpty() }
    }
}
