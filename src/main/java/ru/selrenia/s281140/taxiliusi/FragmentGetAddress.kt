/*
 * Lets the user pick the address for one route point, either by typing with server autocomplete or
 * by panning the map so the fixed center marker sits on the spot, whose address is then looked up
 * by coordinates. Map scrolls and text edits only record timestamps and post self-rescheduling
 * Runnables on a main-thread Handler, which call requestAddressByCoords or requestAutocomplete
 * once things go quiet. Every result funnels through setAddress, which updates selectedAddress,
 * the text field, the status icon and the map position. choose() passes a confirmed address to
 * onSelectCallback or first validates the typed text. Map and offsets listeners are added in
 * onResume and removed in onPause, and instances are meant to be built through create().
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Rect
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import ru.selrenia.s281140.taxiliusi.databinding.FragmentGetAddressBinding

import org.osmdroid.api.IGeoPoint
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint

/**
 * Quiet time in milliseconds after the last text edit before autocomplete is requested.
 */
private const val AUTOCOMPLETE_DELAY = 200
/**
 * Quiet time in milliseconds after the last map scroll before the map center is looked up by
 * coordinates.
 */
private const val GET_ADDRESS_BY_COORDINATES_DELAY = 500L
private const val CHECK_DELAY = 5000

/**
 * Key under which this fragment registers its offsets and location callbacks with MainActivity, so
 * removeCallback can find them again.
 */
private const val FRAGMENT_NAME = "FragmentGetAddress"

class FragmentGetAddress: Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; an existing binding is reused if
     * onCreateView runs again before it is cleared.
     */
    private var _binding: FragmentGetAddressBinding? = null

    /**
     * Throws if read while _binding is null, so delayed and async callbacks check isVisible, the
     * lifecycle state or _binding before touching views.
     */
    private val binding
        get() = _binding!!

    /**
     * Route point index: 0 gives the pickup title and triggers city lookups, and 1 to 5 choose
     * numbered marker icons, while any other value gets the finish icon; it is also sent with
     * every server request and passed back in onSelect.
     */
    private var raceIndex: Int = 0
    /**
     * Null means the field holds unconfirmed free text; a COORDINATES precision means the point
     * came from the map center and the field shows a fixed title instead of an address.
     */
    private var selectedAddress: AddressInfo? = null
    private var onSelectCallback: OnSelectCallback? = null
    /**
     * Set when the location button could not use a location yet, so the next location fix moves
     * the map once and then clears it.
     */
    private var firstCoordinates: Boolean = false
    /**
     * Millisecond timestamp of the last map scroll; set to 0 to make the next debounce check pass
     * at once.
     */
    private var lastMove: Long = 0
    private var lastAddressChange: Long = 0
    /**
     * Map center sent with the in-flight reverse lookup, compared with the center when the reply
     * arrives.
     */
    private var requestCoordinatesMapCenter: IGeoPoint = GeoPoint(0.0, 0.0)
    /**
     * Lets only one reverse lookup run at a time; every branch of the reply clears it.
     */
    private var requestingAddressByCoordinates: Boolean = false

    private var mapMovedProgrammaticallyTime: Long = 0

    private lateinit var autocompleteAdapter: AddressAutocompleteAdapter

    private val handler = Handler(Looper.getMainLooper())

    /**
     * boundaryPart of the last non-null address set; when non-empty it is prepended as "prefix,
     * text" to the text sent for checking and autocomplete, and a blank field clears it.
     */
    private var regionPrefix: String = ""

    /**
     * Shared-element transition names from create(); blank ones are not applied to views.
     */
    private var transitionNameCenterMarker: String = ""
    private var transitionNameAddress: String = ""
    private var transitionNameTitle: String = ""
    private var transitionNameHeaderBackground: String = ""

    private lateinit var getAddressOnMapMoveDelay: Runnable
    private lateinit var autocompleteDelayRunnable: Runnable
    private lateinit var checkAddressDelayRunnable: Runnable

    init {
        // Checks the time since the last scroll; while it is under the delay, it reposts itself
        // after that elapsed time instead of firing. Example: with lastMove 100 ms ago it rechecks
        // after 100 ms, at which point 200 ms have passed.
        getAddressOnMapMoveDelay = Runnable {
            val time = System.currentTimeMillis() - lastMove
            if (time < GET_ADDRESS_BY_COORDINATES_DELAY) {
                handler.postDelayed(getAddressOnMapMoveDelay, time)
            } else {
                requestAddressByCoords()
            }
        }

        // Same pattern for edits: afterTextChanged calls it directly right after stamping
        // lastAddressChange, so it keeps reposting itself until AUTOCOMPLETE_DELAY ms have passed
        // without a new edit.
        autocompleteDelayRunnable = Runnable {
            val time = System.currentTimeMillis() - lastAddressChange
            if (time < AUTOCOMPLETE_DELAY) {
                handler.postDelayed(autocompleteDelayRunnable, time)
            } else {
                requestAutocomplete()
            }
        }

        checkAddressDelayRunnable = Runnable {
            handler.removeCallbacks(checkAddressDelayRunnable)

            val time = System.currentTimeMillis() - lastAddressChange
            if (time < CHECK_DELAY) {
                handler.postDelayed(checkAddressDelayRunnable, time)
            } else {
                checkCurrentAddress(false)
            }
        }
    }

    /**
     * Each scroll restarts the reverse-lookup countdown; removeCallbacks stops pending checks from
     * stacking up.
     */
    private val mapListener = object : MainMap.MapCallbacks {
        override fun onScroll(event: ScrollEvent?, isUser: Boolean) {
            lastMove = System.currentTimeMillis()
            handler.removeCallbacks(getAddressOnMapMoveDelay)
            handler.postDelayed(getAddressOnMapMoveDelay, GET_ADDRESS_BY_COORDINATES_DELAY)
        }

        // Zoom alone never triggers an address lookup.
        override fun onZoom(event: ZoomEvent?, isUser: Boolean) {}
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        if (_binding == null)
            _binding = FragmentGetAddressBinding.inflate(inflater, container, false)

        // Transition names must be set before the view is returned so shared-element transitions
        // can match these views.
        if (transitionNameCenterMarker.isNotBlank())
            ViewCompat.setTransitionName(binding.ivMeIcon, transitionNameCenterMarker)

        if (transitionNameAddress.isNotBlank())
            ViewCompat.setTransitionName(binding.tilAddress, transitionNameAddress)

        if (transitionNameTitle.isNotBlank())
            ViewCompat.setTransitionName(binding.tvHeadTitle, transitionNameTitle)

        if (transitionNameHeaderBackground.isNotBlank())
            ViewCompat.setTransitionName(binding.vHead, transitionNameHeaderBackground)

        if (raceIndex == 0)
            binding.tvHeadTitle.setText(R.string.pickup_title)
        else
            binding.tvHeadTitle.setText(R.string.destination_title)

        val am = activity as MainActivity

        // Top guideline follows the status-bar inset; the bottom spacer gets bottom minus top, at
        // least 1. Example: top 80 and bottom 120 give 40, while top 80 and bottom 60 give 1.
        binding.gTopGuide.setGuidelineBegin(am.windowOffsets.top)
        binding.vBottomCenterOffset.layoutParams.height = if (am.windowOffsets.bottom <= 0 || (am.windowOffsets.bottom - am.windowOffsets.top) <= 0) 1 else (am.windowOffsets.bottom - am.windowOffsets.top)

        // The map is moved only if the activity reports location OK and already has coordinates;
        // otherwise a progress indicator is shown and, on failure, firstCoordinates makes the next
        // fix move the map.
        binding.fabMyLocation.setOnClickListener {
            val result = am.tryToEnablePreciseLocationUpdates(false, false)

            if (result == MainActivity.EnableLocationUpdatesResult.OK) {
                if (am.currentCoords != null) {
                    am.mainMap?.moveTo(GeoPoint(am.currentCoords!!), null, 100)

                    // lastMove = 0 makes the elapsed time huge, so the debounce check posted 120
                    // ms later looks up the new center at once instead of waiting for scrolls to
                    // settle.
                    handler.removeCallbacks(getAddressOnMapMoveDelay)
                    lastMove = 0
                    handler.postDelayed(getAddressOnMapMoveDelay, 120)
                } else
                    binding.fabLocationProgress.show()
            } else {
                binding.fabLocationProgress.show()
                firstCoordinates = true
                if (result == MainActivity.EnableLocationUpdatesResult.SHOW_WHY)
                    am.showRequestGPSFragment()
                else if (result == MainActivity.EnableLocationUpdatesResult.GPS_DISABLED)
                    am.showEnableGPSDialog(true)
            }
        }

        binding.bZoomIn.setOnClickListener {
            am.mainMap?.zoomIn()
        }

        binding.bZoomOut.setOnClickListener {
            am.mainMap?.zoomOut()
        }

        binding.etAddress.addTextChangedListener(addressTextWatcher)

        // In map-pick mode a tap on the field does not open suggestions; typing does, through the
        // text watcher.
        binding.etAddress.setOnClickListener {
            if (selectedAddress?.precision == CheckAddressResultCode.COORDINATES)
                return@setOnClickListener
            requestAutocomplete()
        }

        val autocompleteAdapterCallbacks = object : AddressAutocompleteAdapter.Callbacks {
            // A suggestion with OK precision or a house number is final and is chosen at once;
            // otherwise it is only filled in with the cursor at the end so the user can complete
            // it.
            override fun onItemSelected(position: Int) {
                val item = autocompleteAdapter.getItem(position) ?: return

                setAddress(item, true)

                if (item.precision == CheckAddressResultCode.OK || item.house.isNotEmpty())
                    choose()
                else
                    binding.etAddress.text?.let { binding.etAddress.setSelection(it.length) }
            }

            // If phone, device id or key is missing, the nested return exits onUserItemDelete
            // without a request; on success the list is fetched again so the deleted entry
            // disappears.
            override fun onUserItemDelete(position: Int) {
                val cityId = am.taxiInfo?.currentCity_2 ?: 0
                autocompleteAdapter.getItem(position)?.let { address ->
                    removeUserAddress(getString(R.string.lang), cityId, address.userAddressId,
                            am.userInfo?.phone ?: return,
                            am.userInfo?.auth_dev_id ?: return,
                            am.userInfo?.auth_key ?: return) { success, _ ->
                        if (success)
                            requestAutocomplete()
                    }
                }
            }
        }

        autocompleteAdapter = AddressAutocompleteAdapter(requireContext(), autocompleteAdapterCallbacks)

        binding.rvAutocomplete.adapter = autocompleteAdapter
        binding.rvAutocomplete.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        binding.bChoose.setOnClickListener {
            choose()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        _binding = null
    }

    override fun onStart() {
        super.onStart()

        // The choose button fades in over 250 ms, 550 ms after start; the binding check covers the
        // view being destroyed in the meantime.
        Handler(Looper.getMainLooper()).postDelayed({
            if (_binding == null) return@postDelayed
            val buttonAnimation = AlphaAnimation(0.0f, 1.0f)
            buttonAnimation.interpolator = AccelerateInterpolator()
            buttonAnimation.duration = 250
            binding.bChoose.visibility = View.VISIBLE
            binding.bChoose.animation = buttonAnimation
            buttonAnimation.start()
        }, 550)

        // Reapplies the stored address, such as the one passed to create(), so the text, icon and
        // map match it each time the fragment starts.
        if (selectedAddress != null)
            setAddress(selectedAddress!!, true)

        binding.ivMeIcon.setImageResource(when (raceIndex) {
            0 -> R.drawable.ic_position_my
            1 -> R.drawable.ic_position_2
            2 -> R.drawable.ic_position_3
            3 -> R.drawable.ic_position_4
            4 -> R.drawable.ic_position_5
            5 -> R.drawable.ic_position_6
            else -> R.drawable.ic_position_finish
        })
    }

    override fun onResume() {
        super.onResume()

        // Puts the cursor at the end of the text; the field is not focused in map-pick mode, so no
        // keyboard is shown for the fixed title.
        binding.etAddress.text?.let { binding.etAddress.setSelection(it.length) }

        if (selectedAddress?.precision != CheckAddressResultCode.COORDINATES)
            binding.etAddress.focus(activity)


        val am = activity as MainActivity

        am.mainMap?.addMapListener(mapListener)

        // Callbacks are stored by FRAGMENT_NAME, so registering again on each resume replaces the
        // previous entry rather than adding another.
        am.offsetsUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : OffsetUpdates {
            // A bottom of 0 means the keyboard closed, so suggestions are hidden; the bottom
            // guideline is lifted by the keyboard height above the window inset. Example: 900
            // minus 120 gives 780.
            override fun keyboardOffsetsChanged(offsets: Rect) {
                if (offsets.bottom == 0)
                    toggleAutocomplete(false)
                binding.gBottomGuide.setGuidelineEnd(offsets.bottom - am.windowOffsets.bottom)
            }

            override fun onOffsetsUpdate(offsets: Rect) {
                binding.gTopGuide.setGuidelineBegin(offsets.top)
                binding.vBottomCenterOffset.layoutParams.height =
                        if (offsets.bottom <= 0 || (offsets.bottom - offsets.top) <= 0) 1
                        else (offsets.bottom - offsets.top)
            }
        })

        // Reapplies the insets in case they changed while the fragment was paused.
        binding.gTopGuide.setGuidelineBegin(am.windowOffsets.top)
        binding.vBottomCenterOffset.layoutParams.height = if (am.windowOffsets.bottom <= 0 || (am.windowOffsets.bottom - am.windowOffsets.top) <= 0) 1 else (am.windowOffsets.bottom - am.windowOffsets.top)

        am.locationUpdatesCallbacks.addCallback(FRAGMENT_NAME, object : LocationUpdates {
            override fun onCoordinatesChanged(loc: Location?) {
                // Acts only once, after the location button asked for a position that was not yet
                // available.
                if (!isVisible || loc == null) return

                if (firstCoordinates) {
                    binding.fabLocationProgress.hide()

                    firstCoordinates = false

                    mapMovedProgrammaticallyTime = System.currentTimeMillis()
                    am.mainMap?.moveTo(GeoPoint(loc), null, 100)

                    if (raceIndex == 0)
                        am.getCityIdByLocation(loc.longitude, loc.latitude)

                    handler.removeCallbacks(getAddressOnMapMoveDelay)
                    lastMove = 0
                    handler.postDelayed(getAddressOnMapMoveDelay, 120)
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        val am = activity as MainActivity

        am.offsetsUpdatesCallbacks.removeCallback(FRAGMENT_NAME)

        am.mainMap?.removeMapListener(mapListener)
    }

    /**
     * Central sink for every chosen address, whether from a suggestion, a reverse lookup, a check
     * reply or onStart. Passing null only clears the selection and icon, leaving the text and
     * regionPrefix untouched. useZoom decides whether the map zooms to the address or keeps its
     * zoom.
     */
    private fun setAddress(newAddress: AddressInfo?, useZoom: Boolean) {
        selectedAddress = newAddress

        if (newAddress != null)
            regionPrefix = newAddress.boundaryPart

        binding.tilAddress.error = null

        if (newAddress == null)
            binding.tilAddress.setStartIconDrawable(R.drawable.ic_status_unknown)
        else {
            if (newAddress.precision == CheckAddressResultCode.COORDINATES) {
                // The watcher is disabled around programmatic text changes so they are not taken
                // as user edits, which would clear selectedAddress again.
                addressTextWatcher.disable()
                binding.etAddress.setText(R.string.coordinates_address_title)
                addressTextWatcher.enable()
            } else {
                // Builds "mainPart, title". With an empty title but a clarifiable address, a
                // trailing ", " is left for the user to type the rest. Example: "A" and "B" give
                // "A, B", while "A" clarifiable with no title gives "A, ".
                var fullAddressTitle = newAddress.mainPart

                if (newAddress.title.isNotEmpty()) {
                    if (fullAddressTitle.isNotEmpty())
                        fullAddressTitle += ", "
                    fullAddressTitle += newAddress.title
                } else if (fullAddressTitle.isNotBlank() && newAddress.canBeClarified)
                    fullAddressTitle += ", "

                addressTextWatcher.disable()
                binding.etAddress.setText(fullAddressTitle)
                addressTextWatcher.enable()

                // Addresses that can be clarified immediately offer suggestions for the rest;
                // otherwise the keyboard is closed because the entry is complete.
                if (newAddress.canBeClarified)
                    requestAutocomplete()
                else
                    (activity as MainActivity).hideKeyboard()
            }

            binding.tilAddress.error = null

            when (newAddress.precision) {
                CheckAddressResultCode.INACCURATE ->
                    binding.tilAddress.setStartIconDrawable(R.drawable.ic_status_warning)

                CheckAddressResultCode.ERROR ->
                    binding.tilAddress.setStartIconDrawable(R.drawable.ic_status_error)

                CheckAddressResultCode.OK ->
                    binding.tilAddress.setStartIconDrawable(R.drawable.ic_status_ok)

                // Out-of-service addresses show an error message under the field but suppress the
                // error icon, since the start icon already marks the error.
                CheckAddressResultCode.OUT_OF_SERVICE -> {
                    binding.tilAddress.setStartIconDrawable(R.drawable.ic_status_error)
                    binding.tilAddress.error = getString(R.string.pickup_out_of_service)
                    binding.tilAddress.setErrorIconDrawable(null)
                }

                CheckAddressResultCode.COORDINATES ->
                    binding.tilAddress.setStartIconDrawable(R.drawable.ic_location)

                else ->
                    binding.tilAddress.setStartIconDrawable(R.drawable.ic_status_unknown)
            }

            if (newAddress.precision == CheckAddressResultCode.COORDINATES)
                (activity as MainActivity).hideKeyboard()
            else {
                val am = (activity as MainActivity)

                // A latitude or longitude of exactly 0.0 is taken as having no coordinates, and
                // the map falls back to the current city's default center and zoom; with no
                // current city the method returns here.
                if (newAddress.lat == 0.0 || newAddress.lon == 0.0) {
                    val ct = am.taxiInfo?.getCurrentCity() ?: return
                    am.mainMap?.moveTo(GeoPoint(ct.default_lat, ct.default_lon), ct.default_zoom.toDouble(), 0)
                } else {
                    if (useZoom) {
                        // Inaccurate results get a wider view, zoom 14, while others get
                        // street-level zoom 18; without useZoom the map only recenters at its
                        // current zoom.
                        val zoomLvl = if (newAddress.precision == CheckAddressResultCode.INACCURATE) 14.0 else 18.0
                        am.mainMap?.moveTo(GeoPoint(newAddress.lat, newAddress.lon), zoomLvl, 150)
                    } else {
                        am.mainMap?.moveTo(GeoPoint(newAddress.lat, newAddress.lon), null, 150)
                        am.mainMap?.moveTo(GeoPoint(newAddress.lat, newAddress.lon), null, 150)
                    }

                    // For the pickup point, only addresses with usable precision update the city.
                    if (raceIndex == 0 && (newAddress.precision == CheckAddressResultCode.INACCURATE || newAddress.precision == CheckAddressResultCode.OK))
                        am.getCityIdByLocation(newAddress.lon, newAddress.lat)
                }
            }
        }
    }

    /**
     * With nothing selected, the typed text is validated first and chosen only if the server
     * confirms it; out-of-service addresses are never passed on.
     */
    private fun choose() {
        val address = selectedAddress
        if (address == null) {
            checkCurrentAddress(true)
        } else {
            if (address.precision != CheckAddressResultCode.OUT_OF_SERVICE)
                onSelectCallback?.onSelect(raceIndex, address)
            else
                Toast.makeText(requireContext(), R.string.pickup_out_of_service_message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Skips the request while another is running or when the fragment is hidden. The reply is
     * applied only if the map has not moved since the request; otherwise it is dropped and the new
     * center is requested.
     */
    private fun requestAddressByCoords() {
        if (requestingAddressByCoordinates)
            return
        if (!isVisible)
            return

        val am = (activity as MainActivity)
        val mapCenter = am.mainMap?.mapCenter ?: return
        val cityId = am.taxiInfo?.currentCity_2 ?: 0

        requestCoordinatesMapCenter = mapCenter
        requestingAddressByCoordinates = true

        getAddressByLocation(raceIndex, cityId, mapCenter.longitude, mapCenter.latitude, getString(R.string.lang)) { ret, newCityId, result ->
            if (!isVisible) {
                requestingAddressByCoordinates = false
                return@getAddressByLocation
            }

            val newMapCenter = am.mainMap?.mapCenter
            if (newMapCenter != null && (newMapCenter.latitude != requestCoordinatesMapCenter.latitude || newMapCenter.longitude != requestCoordinatesMapCenter.longitude)) {
                requestingAddressByCoordinates = false
                requestAddressByCoords()
                return@getAddressByLocation
            }

            // useZoom false keeps the user's zoom while recentering on the found address.
            setAddress(result, false)

            // -1 means the server reported no city change.
            if (newCityId != -1)
                am.changeCurrentCity(newCityId, false)

            binding.etAddress.text?.let { binding.etAddress.setSelection(it.length) }

            requestingAddressByCoordinates = false
        }
    }

    /**
     * Runs only while the field holds unconfirmed text, and returns without a request if there is
     * no current city. An OK reply is applied and, with andChooseIt, chosen. A non-OK reply
     * matters only with andChooseIt, where the raw text is accepted when the city allows arbitrary
     * addresses and an error is shown otherwise.
     */
    private fun checkCurrentAddress(andChooseIt: Boolean) {
        if (!isVisible)
            return
        if (selectedAddress != null)
            return

        binding.tilAddress.error = null
        val am = activity as MainActivity

        val text = binding.etAddress.text?.toString() ?: return
        val textWithRegion = if (regionPrefix.isNotEmpty()) "$regionPrefix, $text" else text
        checkAddress(getString(R.string.lang), textWithRegion, am.taxiInfo?.currentCity_2 ?: return,
                raceIndex, am.userInfo?.phone, am.userInfo?.auth_dev_id, am.userInfo?.auth_key)
        { address, error ->
            if (!isVisible) return@checkAddress
            // A null address with a null error is logged as a reply that could not be parsed; no
            // message is shown to the user.
            if (address == null) {
                if (error == null)
                    Log.d("ZT", "CheckAddressError: json error")
                else
                    Log.d("ZT", "CheckAddressError: "+error)
            } else {
                if (address.precision == CheckAddressResultCode.OK) {
                    setAddress(address, true)
                    binding.etAddress.text?.let { binding.etAddress.setSelection(it.length) }

                    if (andChooseIt)
                        onSelectCallback?.onSelect(raceIndex, address)
                }
                else if (andChooseIt) {
                    // create user defined address if possible
                     if (am.taxiInfo?.getCurrentCity()?.allow_arbitrary_addresses == true) {
                         // Raw text becomes the title with zero coordinates and ERROR precision,
                         // so it is accepted as typed and not placed on the map.
                         val addr = AddressInfo("", "", "", "", text, "", 0.0, 0.0, CheckAddressResultCode.ERROR, 0, "")
                         onSelectCallback?.onSelect(raceIndex, addr)
                         return@checkAddress
                    }

                    binding.tilAddress.error = getString(R.string.wrong_address_error)
                }
            }
        }
    }

    /**
     * Shows the progress bar, then sends the field text with the region prefix. Replies that
     * arrive after the fragment left RESUMED are ignored entirely, and the progress bar is not
     * hidden for them.
     */
    fun requestAutocomplete() {
        if (!isVisible)
            return
        if (selectedAddress?.precision == CheckAddressResultCode.COORDINATES)
            return

        binding.pbAddressAutocomplete.show()

        val am = (activity as MainActivity)

        val text = binding.etAddress.text?.toString() ?: ""
        val textWithRegion = if (regionPrefix.isNotEmpty()) "$regionPrefix, $text" else text
        val cityId = am.taxiInfo?.currentCity_2 ?: return
        getAddressesAutocomplete(getString(R.string.lang), textWithRegion, cityId, raceIndex,
                am.userInfo?.phone, am.userInfo?.auth_dev_id, am.userInfo?.auth_key) { ret, _, result ->
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@getAddressesAutocomplete
            binding.pbAddressAutocomplete.hide()

            // On a failed reply the list keeps whatever it showed before.
            if (ret != 0 || result == null)
                return@getAddressesAutocomplete

            // Nothing to suggest: an empty list, or a single entry equal to the address already
            // selected.
            if (result.size == 0 || (result.size == 1 && result[0] == selectedAddress)) {
                toggleAutocomplete(false)
                return@getAddressesAutocomplete
            }

            toggleAutocomplete(true)

            autocompleteAdapter.setAddresses(result)
        }
    }

    /**
     * Returns early only if the list is already in the target state. Any other visibility, such as
     * GONE, is neither VISIBLE nor INVISIBLE, so both directions animate from it.
     */
    private fun toggleAutocomplete(show: Boolean) {
        if ((binding.rvAutocomplete.visibility == View.VISIBLE && show)
                || (binding.rvAutocomplete.visibility == View.INVISIBLE && !show)) {
            return
        }

        val anim = AnimationSet(true)
        val fade: Animation

        if (show)
            fade = AlphaAnimation(0.0f, 1.0f)
        else
            fade = AlphaAnimation(1.0f, 0.0f)

        // fillBefore and fillAfter keep the start and end alpha applied outside the animation's
        // run.
        fade.fillBefore = true
        fade.fillAfter = true

        var slide: Animation?

        if (show)
            // Shown lists slide down from 20 px above; hidden ones slide up 20 px.
            slide = TranslateAnimation(0f, 0f, -20.0f, 0f)
        else
            slide = TranslateAnimation(0f, 0f, 0f, -20.0f)

        anim.addAnimation(fade)
        anim.addAnimation(slide)

        anim.interpolator = AccelerateInterpolator()
        anim.duration = 400

        // When showing, the view becomes visible before the animation starts. When hiding, it
        // stays visible until the fade ends and then becomes INVISIBLE, which the early return in
        // this method checks for.
        if (show)
            binding.rvAutocomplete.visibility = View.VISIBLE
        else anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                binding.rvAutocomplete.visibility = View.INVISIBLE
            }
        })

        // Cancels any running show or hide so the new animation starts from its own first frame.
        binding.rvAutocomplete.clearAnimation()
        binding.rvAutocomplete.animation = anim
        anim.start()
    }

    /**
     * Tells user typing apart from programmatic changes and remembers the characters just typed,
     * so leaving map-pick mode can keep only the user's input.
     */
    private val addressTextWatcher = object : TextWatcher {
        // Set through disable() and enable() around setText calls; while it is true, all three
        // callbacks do nothing.
        private var ignoreChanges = false
        private var beforePart = ""
        private var changedText = ""

        fun disable() {
            ignoreChanges = true
        }

        fun enable() {
            ignoreChanges = false
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            if (ignoreChanges) return

            // Keeps the text about to be replaced, so onTextChanged can compare it with what
            // replaces it.
            beforePart = s?.subSequence(start,start+count)?.toString() ?: ""
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (ignoreChanges) return

            changedText = ""
            // Only edits that add characters set changedText, as the result of diffWith against
            // the replaced text; deletions leave it empty.
            if (count > before) {
                val newPart = s?.subSequence(start,start+count)?.toString() ?: ""
                if (newPart.length >= beforePart.length)
                    changedText = newPart.diffWith(beforePart)
            }
        }

        override fun afterTextChanged(s: Editable?) {
            if (ignoreChanges) {
                return
            }
            // Changes made while the field is unfocused are not treated as typing.
            if (!binding.etAddress.hasFocus()) {
                return
            }

            lastAddressChange = System.currentTimeMillis()
            val str = s.toString()

            if (str.isBlank()) {
                binding.tilAddress.setStartIconDrawable(null)

                regionPrefix = ""
            }

            // In map-pick mode, any edit that changes the fixed title drops the map address and
            // replaces the field with only changedText, then starts the autocomplete debounce.
            if (selectedAddress != null) {
                if (selectedAddress!!.precision == CheckAddressResultCode.COORDINATES && str != getString(R.string.coordinates_address_title)) {
                    setAddress(null, true)

                    ignoreChanges = true
                    binding.etAddress.setText(changedText)
                    binding.etAddress.setSelection(changedText.length)
                    ignoreChanges = false

                    autocompleteDelayRunnable.run()
                    return
                }

                // Appending to a selected address that has a title keeps the selection; any other
                // edit clears it and starts autocomplete.
                val selAddrString = selectedAddress!!.toString(requireContext(),true,false)
                if (selectedAddress!!.title.isNotBlank() && selAddrString.isNotBlank() && str.startsWith(selAddrString))
                    return

                setAddress(null, true)
            }

            if (selectedAddress == null)
                autocompleteDelayRunnable.run()

            changedText = ""
        }
    }

    /**
     * Fields are set directly on the new instance; one built with the plain constructor keeps the
     * defaults: pickup index, no address, no callback and no transition names.
     */
    companion object {
        fun create(index: Int, address: AddressInfo, callback: OnSelectCallback?,
                   transitionNameAddress: String, transitionNameTitle: String, transitionNameCenterMarker: String,
                   transitionNameHeaderBackground: String): FragmentGetAddress {
            val newFragment = FragmentGetAddress()

            newFragment.raceIndex = index
            newFragment.selectedAddress = address
            newFragment.onSelectCallback = callback

            newFragment.transitionNameAddress = transitionNameAddress
            newFragment.transitionNameTitle = transitionNameTitle
            newFragment.transitionNameCenterMarker = transitionNameCenterMarker
            newFragment.transitionNameHeaderBackground = transitionNameHeaderBackground

            return newFragment
        }
    }

    /**
     * Receives the route index and the address chosen by choose() or by a successful check with
     * andChooseIt.
     */
    interface OnSelectCallback {
        fun onSelect(index: Int, address: AddressInfo)
    }
}
