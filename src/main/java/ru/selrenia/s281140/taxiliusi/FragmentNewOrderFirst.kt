/*
 * Runs the first step of a new taxi order, where the pickup is chosen by moving a map under a
 * fixed centre marker. A user scroll or a location fix schedules a delayed lookup.
 * requestAddressByCoords resolves the map centre to an address, stores it as the pickup in
 * newOrderInfo and saves it through the activity. Adding a second address, from the address picker
 * or the saved-address list, opens the second step. onResume registers the map listener and the
 * activity callbacks, reloads the order and restores the map, and onPause removes all of them
 * again.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Rect
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint

import ru.selrenia.s281140.taxiliusi.databinding.FragmentNewOrderFirstBinding

/**
 * Key for every callback this fragment adds to the activity's lists; onResume adds four under it
 * and onPause removes the same four, so each list holds at most one entry from this fragment.
 */
private const val FRAGMENT_NAME = "FragmentNewOrderFirst"

class FragmentNewOrderFirst: Fragment(), CurrentCityUpdates {
    private var _binding: FragmentNewOrderFirstBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; delayed tasks check isVisible or isAdded
     * before they reach it.
     */
    private val binding get() = _binding!!

    /**
     * All delayed work here runs through this main-thread handler: the lookup debounce, the resume
     * location check and the lookup after a city change. Because of that, those tasks can touch
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set when a find-me tap ends in the permission explanation or the GPS dialog; the resume
     * check replays the tap once location reports OK and then always clears it.
     */
    private var isFindMeWaitingForGPS = false
    /**
     * Makes the resume check show the GPS dialog only once; after location later reports OK,
     * following restarts and the flag is cleared.
     */
    private var isEnableGPSRequested = false

    private val mapListener = object : MainMap.MapCallbacks {
        // Programmatic moves arrive with isUser false and are ignored. A user scroll stops
        // following, stamps lastMove and clears the last lookup point so the 100 m skip can't
        // suppress the next lookup. It then restarts the 300 ms timer, so a drag sending events
        // every 50 ms gets one lookup, 300 ms after its last event.
        override fun onScroll(event: ScrollEvent?, isUser: Boolean) {
            if (!isUser) return
            followCoordinates = false
            lastMove = System.currentTimeMillis()
            lastCoordinatesToAddress = null
            if (isFindMeAnimating) {
                binding.fabLocationProgress.hide()
                isFindMeAnimating = false
            }
            handler.removeCallbacks(getAddressOnMapMoveDelay)
            handler.postDelayed(getAddressOnMapMoveDelay, 300L)
        }

        // Zoom events start no lookup.
        override fun onZoom(event: ZoomEvent?, isUser: Boolean) {
        }

    }

    /**
     * Time of the last user scroll in ms; code-driven moves set it to 0 so the debounce runnable
     * never waits for them.
     */
    private var lastMove = 0L
    /**
     * While true, each location fix recentres the map. A user scroll, a resolved address, a stored
     * pickup or a city picked by the user clears it.
     */
    internal var followCoordinates = true
    private var isFindMeAnimating = false
    /**
     * Lets the first fix through even when not following, and that fix switches the find-me icon
     * to enabled.
     */
    internal var firstCoordinates = true
    /**
     * Map centre of the last lookup; a new centre closer than 100 m to it is not looked up again.
     */
    private var lastCoordinatesToAddress: GeoPoint? = null

    /**
     * lateinit because the runnable reposts itself and so must refer to its own field.
     */
    private lateinit var getAddressOnMapMoveDelay: Runnable

    init {
        // Ask for the address only once the map has stopped moving
        getAddressOnMapMoveDelay = Runnable {
            // With the last scroll 150 ms ago the runnable reposts itself for another 200 ms, so a
            // lookup starts only after at least 200 ms without a user scroll.
            if (System.currentTimeMillis() - lastMove < 200L)
                handler.postDelayed(getAddressOnMapMoveDelay, 200L)
            else
                requestAddressByCoords()
        }
    }

    /**
     * City id this fragment last applied; onResume and onCurrentCityChange compare against it to
     * skip repeated work.
     */
    private var currentCity = 0

    /**
     * addresses[0] is the pickup and later entries are destinations; onResume reloads it from the
     * activity and changes are saved back through saveOrderInfo.
     */
    internal var newOrderInfo: Order = Order()

    private val onAddressChangedCallback = object : FragmentGetAddress.OnSelectCallback {
        // First closes the address picker through the back action. Index 0 replaces the pickup in
        // memory. A higher index appends only when it is at or past the list size, so an existing
        // destination is never replaced here. The append that brings the list to two addresses
        // saves the order and opens the second step.
        override fun onSelect(index: Int, address: AddressInfo) {
            activity?.onBackPressed()
            if (index == 0) {
                newOrderInfo.addresses[0] = address
            } else {
                if (index >= newOrderInfo.addresses.size) {
                    newOrderInfo.addresses.add(address)
                    if (newOrderInfo.addresses.size == 2) {
                        val act = activity as MainActivity
                        act.saveOrderInfo(newOrderInfo)
                        act.showNewOrderSecond()
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflates only when no binding is held; onDestroyView clears it, so each new view
        // normally gets a fresh binding.
        if (_binding == null) _binding = FragmentNewOrderFirstBinding.inflate(inflater, container, false)
        val act = activity as MainActivity
        // Seeded from the activity so the first onResume doesn't treat the current city as a
        // change.
        currentCity = act.taxiInfo?.currentCity_2 ?: 0

        binding.gTopGuide.setGuidelineBegin(act.windowOffsets.top)
        // Rect.height() is bottom minus top: with offsets top 80 and bottom 200 the spacer is 120
        // px, while a bottom of 0 or a non-positive height gives 1 px.
        binding.vBottomCenterOffset.layoutParams.height = act.windowOffsets.let {
            if (it.bottom > 0 && it.height() > 0) it.height() else 1
        }

        // Only sets the initial find-me icon: enabled when precise updates report OK, disabled for
        // every other result.
        if (act.tryToEnablePreciseLocationUpdates(
                shouldShowRequestDialog = true,
                requestIfNotAllowed = false) ==
                MainActivity.EnableLocationUpdatesResult.OK)
            binding.fabFindMe.setImageResource(R.drawable.ic_location)
        else
            binding.fabFindMe.setImageResource(R.drawable.ic_location_disabled)

        // Re-checks location without dialogs and always cancels the spinner first. With a known
        // fix, the map animates there and a lookup is queued 500 ms later; lastMove 0 keeps the
        // runnable from waiting. Without a fix, following is switched on and the spinner stays
        // until followCoordinates gets the first fix. SHOW_WHY and GPS_DISABLED set the waiting
        // flag so the resume check can replay the tap.
        binding.fabFindMe.setOnClickListener {
            val locationEnabledResult = act.tryToEnablePreciseLocationUpdates(
                shouldShowRequestDialog = false, requestIfNotAllowed = false)
            isFindMeAnimating = false
            binding.fabLocationProgress.hide()
            if (locationEnabledResult == MainActivity.EnableLocationUpdatesResult.OK) {
                val currentCoords = act.currentCoords
                if (currentCoords != null) {
                    act.mainMap?.moveTo(GeoPoint(currentCoords), null, 100L)
                    handler.removeCallbacks(getAddressOnMapMoveDelay)
                    lastMove = 0
                    handler.postDelayed(getAddressOnMapMoveDelay, 500L)
                } else {
                    followCoordinates = true
                    binding.fabLocationProgress.show()
                    isFindMeAnimating = true
                }
            } else {
                when (locationEnabledResult) {
                    MainActivity.EnableLocationUpdatesResult.SHOW_WHY -> {
                        isFindMeWaitingForGPS = true
                        act.showRequestGPSFragment()
                    }
                    MainActivity.EnableLocationUpdatesResult.GPS_DISABLED -> {
                        isFindMeWaitingForGPS = true // Проверяем при вернувшись в приложение
                        act.showEnableGPSDialog(forUserInitialize = true)
                    }
                    MainActivity.EnableLocationUpdatesResult.OK -> {
                        binding.fabLocationProgress.show()
                        isFindMeAnimating = true
                    }
                    else -> {
                    }
                }
            }
        }

        binding.atvCities.setOnItemClickListener {
                _, _, position, _ ->
            val city = binding.atvCities.adapter.getItem(position) as CityInfo
            // Passes true as the second argument; onCurrentCityChange uses that same flag to move
            // the map to the city's default point.
            act.changeCurrentCity(city.id, true)
        }

        binding.bNewDestination.setOnClickListener {
            // Reads the order saved in the activity, not newOrderInfo. It needs a pickup, and a
            // pickup marked OUT_OF_SERVICE is refused with a toast.
            val order = act.loadOrderInfo(0L) ?: return@setOnClickListener
            if (order.addresses.isEmpty()) return@setOnClickListener
            if (order.addresses[0].precision == CheckAddressResultCode.OUT_OF_SERVICE) {
                Toast.makeText(requireContext(), R.string.pickup_out_of_service_message, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val cityInfo = act.taxiInfo?.currentCity ?: return@setOnClickListener

            // Seeds the picker at the city's default coordinates, with the city name in the text
            // fields only when default_city is not blank.
            val address = if (cityInfo.default_city.isBlank())
                AddressInfo("", "", "", "", "", "",
                    cityInfo.default_lon, cityInfo.default_lat, CheckAddressResultCode.EMPTY, 0, "")
            else
                AddressInfo(cityInfo.default_city, cityInfo.default_city, "",
                    "", "", "", cityInfo.default_lon, cityInfo.default_lat,
                    CheckAddressResultCode.EMPTY, 0, cityInfo.default_city)

            // Index 1 makes onSelect append the chosen address as the first destination.
            act.showGetAddressFragment(1, binding.ivMeIcon, null, null, binding.bNewDestination,
                address, onAddressChangedCallback)
        }

        binding.cvPickupAddress.setOnClickListener {
            // Ignored until a pickup exists; otherwise the picker edits index 0.
            if (newOrderInfo.addresses.isEmpty()) {
                return@setOnClickListener
            }
            act.showGetAddressFragment(0, binding.ivMeIcon, binding.tvPickup,
                binding.tvPickupTitle,
                binding.cvPickupAddress, newOrderInfo.addresses[0], onAddressChangedCallback)
        }


        binding.svAddresses.layoutManager = LinearLayoutManager(requireContext(),
            LinearLayoutManager.HORIZONTAL, false)
        // Tapping a saved address appends it as a destination and opens the second step directly;
        // a null item is ignored.
        binding.svAddresses.adapter = UserAddressesAdapter(requireContext()) { position ->
            val item = (binding.svAddresses.adapter as UserAddressesAdapter).getItem(position) ?: return@UserAddressesAdapter
            newOrderInfo.addresses.add(item)
            act.saveOrderInfo(newOrderInfo)
            act.showNewOrderSecond()
        }
        // Hidden until updateUserAddresses returns a non-empty list.
        binding.svAddresses.isVisible = false

        // The enter transition waits until the first pre-draw, so it runs on a laid-out view.
        postponeEnterTransition()
        OneShotPreDrawListener.add(binding.root) {
            startPostponedEnterTransition()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Skips the lookup when the fragment is hidden, there is no map, or the centre is within 100 m
     * of the last looked-up point. A null last point compares as infinity, so the lookup always
     * proceeds then; a point 40 m away returns early. Otherwise it fades out the pickup text,
     * shows the progress bar and asks for the address of the centre.
     */
    private fun requestAddressByCoords() {
        if (!isVisible) return
        val act = activity as MainActivity
        val mapCenter = act.mainMap?.mapCenter ?: return
        if (lastCoordinatesToAddress?.distanceToAsDouble(mapCenter) ?: Double.POSITIVE_INFINITY < 100.0) return
        lastCoordinatesToAddress = GeoPoint(mapCenter)
        val outAnimation = AlphaAnimation(1.0f, 0.0f)
        outAnimation.duration = 200L
        outAnimation.fillAfter = true
        outAnimation.interpolator = AccelerateInterpolator()
        binding.tvPickup.clearAnimation()
        binding.tvPickup.animation = outAnimation
        outAnimation.start()
        binding.pbAddressLoading.showAnimated()
        val timeAtStart = System.currentTimeMillis()
        // Captured before the request; it becomes the order's city unless the reply names a city
        // the activity knows.
        val cityId = act.taxiInfo?.currentCity_2 ?: 0
        getAddressByLocation(0, cityId, mapCenter.longitude, mapCenter.latitude, getString(R.string.lang))
            { _, city, result ->
                if (!this.isVisible) return@getAddressByLocation
                // Measured so a fast reply waits for the 200 ms fade-out.
                val tookTime = (System.currentTimeMillis() - timeAtStart)
                // The first result creates the pickup and reveals the new-destination button, and
                // later results replace it. The order is saved and the reply's city is passed to
                // changeCurrentCity. An OUT_OF_SERVICE result shows the warning and hides saved
                // addresses, while any other result refreshes them. The text then fades back in,
                // and following and first-fix handling end.
                val showNewAddress = {
                    if (this.newOrderInfo.addresses.isEmpty()) {
                        this.newOrderInfo.addresses.add(result)
                        binding.bNewDestination.isVisible = true
                    } else
                        this.newOrderInfo.addresses[0] = result
                    newOrderInfo.city_id = cityId
                    if (city != -1 &&
                        act.taxiInfo?.cities?.find { it.id == city } != null)
                        newOrderInfo.city_id = city
                    act.saveOrderInfo(this.newOrderInfo)
                    act.changeCurrentCity(city, false)
                    binding.tvPickup.text = result.getFormatted(requireContext(), false)
                    if (result.precision == CheckAddressResultCode.OUT_OF_SERVICE) {
                        binding.tvPickupOutOfService.isVisible = true
                        binding.svAddresses.isVisible = false
                    } else {
                        binding.tvPickupOutOfService.isGone = true
                        updateUserAddresses()
                    }
                    binding.tvPickup.clearAnimation()
                    binding.tvPickup.alpha = 1f
                    val animation = AlphaAnimation(0.0f, 1.0f)
                    animation.duration = 200L
                    animation.fillAfter = true
                    animation.interpolator = DecelerateInterpolator()
                    binding.tvPickup.animation = animation
                    animation.start()
                    binding.pbAddressLoading.hideAnimated()
                    this.followCoordinates = false
                    this.firstCoordinates = false
                }
                // Let the fade-out animation finish before showing the new address
                if (tookTime < 200L) {
                    // A reply after 50 ms is shown 150 ms later; the check is repeated because the
                    // view may be gone by then.
                    handler.postDelayed({ if (this.isVisible) showNewAddress() }, 200L - tookTime)
                } else {
                    showNewAddress()
                }
            }
    }


    /**
     * Returns silently without a city, phone, device id, key or pickup. Otherwise it sends the
     * pickup text and coordinates. The reply fills the adapter only on success while the fragment
     * is added; a non-empty list is shown and an empty one is hidden.
     */
    internal fun updateUserAddresses() {
        val act = activity as MainActivity
        val cityId = act.taxiInfo?.currentCity_2 ?: return
        val phone = act.userInfo?.phone ?: return
        val deviceId = act.userInfo?.auth_dev_id ?: return
        val devKey = act.userInfo?.auth_key ?: return
        if (newOrderInfo.addresses.size == 0) return
        getUserAddresses(getString(R.string.lang), cityId,
            newOrderInfo.addresses[0].toString(requireContext(), false, false),
            newOrderInfo.addresses[0].lon, newOrderInfo.addresses[0].lat,
            phone, deviceId, devKey) { error, _, addresses ->
            if (!error && addresses != null && isAdded) {
                (binding.svAddresses.adapter as UserAddressesAdapter).setAddresses(addresses)
                if (addresses.isNotEmpty())
                    binding.svAddresses.showAnimated()
                else
                    binding.svAddresses.isGone = true
            }
        }
    }


    /**
     * Undoes exactly what onResume registered, so no map or activity event reaches this fragment
     * while paused.
     */
    override fun onPause() {
        super.onPause()
        val act = activity as MainActivity
        act.mainMap?.removeMapListener(mapListener)
        act.locationUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        act.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
        act.currentCityCallbacks.removeCallback(FRAGMENT_NAME)
        act.userInfoUpdatesCallbacks.removeCallback(FRAGMENT_NAME)
    }

    override fun onResume() {
        super.onResume()
        val act = activity as MainActivity
        // Reloaded on each resume, so changes another screen saved for order 0 are picked up here.
        newOrderInfo = act.loadOrderInfo(0L) ?: Order()
        act.mainMap?.setGetAddressMode(true)
        act.mainMap?.addMapListener(mapListener)
        act.mainMap?.mapBounds = Rect(0, 0, 0, 0)
        act.currentCityCallbacks.addCallback(FRAGMENT_NAME, this)
        act.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : OffsetUpdates {
            // A bottom of 0 or less gives 1 px; otherwise the height comes from the activity's
            // windowOffsets rather than the passed Rect, and a non-positive height also gives 1.
            override fun onOffsetsUpdate(offsets: Rect) {
                binding.gTopGuide.setGuidelineBegin(offsets.top)
                binding.vBottomCenterOffset.layoutParams.height =
                    if (offsets.bottom <= 0) 1 else
                        act.windowOffsets.height().let { if (it <= 0) 1 else it }
            }
            override fun keyboardOffsetsChanged(offsets: Rect) {
            }
        })

        binding.gTopGuide.setGuidelineBegin(act.windowOffsets.top)
        binding.vBottomCenterOffset.layoutParams.height = act.windowOffsets.let {
            if (it.bottom > 0 && it.height() > 0) it.height() else 1
        }

        val cityToSet = act.taxiInfo?.currentCity_2 ?: 0
        // A city changed while paused is applied with by_user false, which only syncs the
        // drop-down and saves the order.
        if (currentCity != cityToSet) onCurrentCityChange(cityToSet, false)

        // Checks location 500 ms after resume. OK enables the icon, replays a pending find-me tap
        // and, if the GPS dialog was shown earlier, starts following with the spinner.
        // LOCATION_DISABLED, SHOW_WHY and GPS_DISABLED look up the current map centre instead, and
        // GPS_DISABLED shows its dialog once. PERMISSION_ASKED only changes the icon.
        handler.postDelayed({
            if (!isAdded) return@postDelayed
            when (act.tryToEnablePreciseLocationUpdates(false, false)) {
                MainActivity.EnableLocationUpdatesResult.OK -> {
                    binding.fabFindMe.setImageResource(R.drawable.ic_location)
                    if (isFindMeWaitingForGPS) binding.fabFindMe.callOnClick()
                    if (isEnableGPSRequested) {
                        followCoordinates = true
                        isFindMeAnimating = true
                        binding.fabLocationProgress.show()
                        act.currentCoords?.let {
                            followCoordinates(it)
                        }
                        isEnableGPSRequested = false
                    }
                }
                MainActivity.EnableLocationUpdatesResult.LOCATION_DISABLED -> {
                    binding.fabFindMe.setImageResource(R.drawable.ic_location_disabled)
                    requestAddressByCoords()
                }
                MainActivity.EnableLocationUpdatesResult.SHOW_WHY -> {
                    binding.fabFindMe.setImageResource(R.drawable.ic_location_disabled)
                    requestAddressByCoords()
                    act.showRequestGPSFragment()
                }
                MainActivity.EnableLocationUpdatesResult.PERMISSION_ASKED -> {
                    binding.fabFindMe.setImageResource(R.drawable.ic_location_disabled)
                }
                MainActivity.EnableLocationUpdatesResult.GPS_DISABLED -> {
                    binding.fabFindMe.setImageResource(R.drawable.ic_location_disabled)
                    requestAddressByCoords()
                    if (!isEnableGPSRequested) {
                        isEnableGPSRequested = true
                        act.showEnableGPSDialog(forUserInitialize = false)
                    }
                }
                else -> {
                }
            }
            isFindMeWaitingForGPS = false
        }, 500)

        // An existing fix is applied at once; the stored-pickup branch below may undo that move.
        act.currentCoords?.let { followCoordinates(it) }

        act.locationUpdatesCallbacks.addCallback(FRAGMENT_NAME, object: LocationUpdates {
            override fun onCoordinatesChanged(loc: Location?) {
                // Null fixes are ignored.
                this@FragmentNewOrderFirst.followCoordinates(loc ?: return)
            }
        })

        act.taxiInfo?.cities?.let {
            // The selector appears only with more than one city. After the title is set, an empty
            // filter resets the adapter to the full list and the drop-down is closed.
            if (it.size > 1) {
                val adapter = ArrayAdapter(requireContext(), R.layout.simple_list_item, it)
                binding.atvCities.setAdapter(adapter)
                act.taxiInfo?.currentCity?.let { cityInfo ->
                    binding.atvCities.setText(cityInfo.city_title)
                    adapter.filter.filter("")
                    binding.atvCities.dismissDropDown()
                }
                binding.tilCurrentCity.isVisible = true
            } else {
                binding.tilCurrentCity.isGone = true
            }
        }

        // The new-destination button needs a pickup; the saved-address list returns only if its
        // adapter already holds items.
        if (newOrderInfo.addresses.size == 0) {
            binding.bNewDestination.isGone = true
            binding.svAddresses.isGone = true
        } else {
            binding.bNewDestination.isVisible = true
            if ((binding.svAddresses.adapter?.itemCount ?: 0) > 0)
                binding.svAddresses.isVisible = true
        }
        if (newOrderInfo.addresses.size > 0) {
            // Coordinates 0,0 count as no position, so the map shows the city's default point and
            // zoom; otherwise it centres on the pickup at zoom 16.
            if (newOrderInfo.addresses[0].lon == 0.0 &&
                    newOrderInfo.addresses[0].lat == 0.0) {
                act.taxiInfo?.currentCity?.let {
                    act.mainMap?.moveTo(GeoPoint(it.default_lat, it.default_lon), it.default_zoom.toDouble(), 0L)
                }
            } else
                act.mainMap?.moveTo(GeoPoint(newOrderInfo.addresses[0].lat,
                    newOrderInfo.addresses[0].lon), 16.0, 0L)
            // A stored pickup wins over GPS, so following stops, the lookup that a fix applied
            // above has queued is dropped and the spinner is cancelled.
            followCoordinates = false
            handler.removeCallbacks(getAddressOnMapMoveDelay)
            firstCoordinates = false
            if (isFindMeAnimating) {
                binding.fabLocationProgress.hide()
                isFindMeAnimating = false
            }
            binding.tvPickup.text = newOrderInfo.addresses[0].getFormatted(requireContext(), false)
            // Alpha is reset because an earlier fade-out may have left these views transparent.
            binding.cvPickupAddress.alpha = 1f
            binding.tvPickup.alpha = 1f
            binding.tvPickupTitle.alpha = 1f
            if (newOrderInfo.addresses[0].precision == CheckAddressResultCode.OUT_OF_SERVICE) {
                binding.tvPickupOutOfService.isVisible = true
                binding.svAddresses.isVisible = false
            } else {
                binding.tvPickupOutOfService.isGone = true
                updateUserAddresses()
            }
        }

        // A change of account info refreshes the saved addresses for the current pickup.
        act.userInfoUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : AccountInfoUpdates {
            override fun onAccountInfoUpdate(info: UserInfo?) {
                this@FragmentNewOrderFirst.updateUserAddresses()
            }
        })

        act.toggleBottomOffset(true)
        act.toggleMap(true)
    }

    /**
     * Passes only while following or for the first fix; clearing firstCoordinates means later
     * fixes stop here until following is switched on again. It recentres at zoom 16 and queues a
     * lookup 1000 ms later, with lastMove 0 so the runnable doesn't wait.
     */
    fun followCoordinates(loc: Location) {
        if (!followCoordinates && !firstCoordinates) return
        if (isFindMeAnimating) {
            binding.fabLocationProgress.hide()
            isFindMeAnimating = false
        }
        if (firstCoordinates) binding.fabFindMe.setImageResource(R.drawable.ic_location)
        val act = activity as MainActivity
        firstCoordinates = false
        act.mainMap?.moveTo(GeoPoint(loc), 16.0, 100L)
        handler.removeCallbacks(getAddressOnMapMoveDelay)
        lastMove = 0
        handler.postDelayed(getAddressOnMapMoveDelay, 1000L)
    }

    override fun onStart() {
        super.onStart()
        val act = activity as MainActivity
        act.hideSystemUI()
    }

    /**
     * A repeated id is ignored; otherwise the new city is saved into the order even when it is
     * missing from the city list. A user choice stops following and moves the map to the city
     * default over 200 ms, then looks up the address 250 ms later. A change not made by the user
     * only updates the drop-down text.
     */
    override fun onCurrentCityChange(city_id: Int, by_user: Boolean) {
        if (city_id == currentCity) return
        currentCity = city_id
        newOrderInfo.city_id = city_id
        val act = activity as MainActivity
        act.saveOrderInfo(newOrderInfo)
        act.taxiInfo?.cities?.find { it.id == city_id }?.let { cityInfo ->
            if (by_user) {
                followCoordinates = false
                firstCoordinates = false
                if (isFindMeAnimating) {
                    binding.fabLocationProgress.hide()
                    isFindMeAnimating = false
                }
                act.mainMap?.moveTo(GeoPoint(cityInfo.default_lat,
                    cityInfo.default_lon), cityInfo.default_zoom.toDouble(), 200L)
                handler.postDelayed({
                    requestAddressByCoords()
                }, 250)
            } else {
                binding.atvCities.setText(cityInfo.city_title)
                binding.atvCities.adapter?.let {
                    (it as ArrayAdapter<*>).filter.filter("")
                }
                binding.atvCities.dismissDropDown()
            }
        }
    }
}
