/*
 * Hosts the whole client: the osmdroid map, one main fragment container, a side menu and a bottom
 * sheet. It also holds the state that fragments read through the activity: taxi info, the
 * signed-in user, active orders, insets and the current location. Startup restores the saved user
 * and active orders from SharedPreferences with Gson, builds the map and MainMap, and shows
 * FirstLoadingFragment. The requestTaxiInfo callback later fills taxiInfo and, on its first
 * success, opens the first new-order screen. Screens swap through showMain, dialogs open in the
 * bottom sheet, and observers registered in the CustomCallbackManager fields hear of inset, city,
 * account and location changes.
 */
package ru.selrenia.s281140.taxiliusi

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PointF
import android.graphics.Rect
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.location.LocationManagerCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import ru.selrenia.s281140.taxiliusi.databinding.ActivityMainBinding

/**
 * Request codes. LOCATION is the permission prompt and the two WRITE_EXTERNAL codes are receipt
 * permissions, all answered in onRequestPermissionsResult. ENABLE_GPS_ACTIVITY is the settings
 * resolution answered in onActivityResult.
 */
const val LOCATION = 3
const val WRITE_EXTERNAL_RECEIPT_SAVE = 4
const val WRITE_EXTERNAL_RECEIPT_SHARE = 5
const val ENABLE_GPS_ACTIVITY = 10

/**
 * The single activity: the map under one fragment container, the side menu and the bottom sheet.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        const val RESULT_OK = Activity.RESULT_OK
    }

    /**
     * Tells the caller of tryToEnablePreciseLocationUpdates whether updates started, a permission
     * prompt or an explanation was shown, or location is switched off.
     */
    enum class EnableLocationUpdatesResult { OK, SHOW_WHY, PERMISSION_ASKED, GPS_DISABLED, LOCATION_DISABLED }

    /**
     * RequestTaxiInfoCallback tells this listener whether the taxi-info request returned data.
     */
    interface RequestTaxiInfoResult {
        fun result(is_ok: Boolean)
    }

    lateinit var binding: ActivityMainBinding
    /**
     * Main-thread handler for delayed work; onDestroy drops everything still posted on it.
     */
    val handler = Handler(Looper.getMainLooper())
    lateinit var sPref: SharedPreferences
    lateinit var connectivityChecker: ConnectivityChecker
    /**
     * ANDROID_ID, or empty when the system returns null.
     */
    lateinit var devID: String
    private val gson = Gson()

    var taxiInfo: TaxiInfo? = null
    var userInfo: UserInfo? = null
    /**
     * Set by RequestTaxiInfoCallback from the server answer and used as is, with no conversion.
     */
    var timeCorrection: Long = 0
    /**
     * Device time in whole seconds plus the correction. For example, 1,700,000,000,500 ms and a
     * correction of 3 give 1,700,000,003.
     */
    val timeWithCorrectionSeconds: Long get() = System.currentTimeMillis() / 1000 + timeCorrection

    var mainMap: MainMap? = null
    var currentCoords: Location? = null
    /**
     * Both Rects are updated in place by the insets listener, so anyone holding them sees the
     * later values. windowOffsets holds the system bars and keyboardOffsets holds the IME.
     */
    val windowOffsets = Rect()
    val keyboardOffsets = Rect()
    /**
     * Centre of the menu button in its parent's coordinates, recomputed on each read.
     */
    val menuPosition: PointF get() = PointF(binding.bMenu.x + binding.bMenu.width / 2f, binding.bMenu.y + binding.bMenu.height / 2f)

    /**
     * Persisted under ACTIVE_ORDERS by newActiveOrders and logoutUser, and restored in onCreate.
     */
    val activeOrders = ArrayList<Order>()
    /**
     * The size picks the mode: 0 gives NO_ORDERS, 1 gives SINGLE_ORDER, and 2 or more gives
     * MULTIPLE_ORDERS. showRootView and the menu's new-order item follow it.
     */
    val navigationMode: MainNavigationMode get() = when (activeOrders.size) {
        0 -> MainNavigationMode.NO_ORDERS
        1 -> MainNavigationMode.SINGLE_ORDER
        else -> MainNavigationMode.MULTIPLE_ORDERS
    }
    /**
     * Kept only in memory, keyed by order id. loadOrderInfo looks here before activeOrders, and
     * newOrderCreated drops the entry under id 0.
     */
    private val orders = HashMap<Long, Order>()
    /**
     * An order from an intent that arrived before taxiInfo loaded; showNewOrderFirst opens it once
     * and clears it.
     */
    private var pendingOrder: Order? = null

    /**
     * Each notify loop walks getList() as it stands at the moment of the event.
     */
    val offsetsUpdatesCallbacks = CustomCallbackManager<OffsetUpdates>()
    val currentCityCallbacks = CustomCallbackManager<CurrentCityUpdates>()
    val userInfoUpdatesCallbacks = CustomCallbackManager<AccountInfoUpdates>()
    val locationUpdatesCallbacks = CustomCallbackManager<LocationUpdates>()

    /**
     * Lets userAuthorized continue the flow that asked for login.
     */
    private var loginOrigin = LoginOrigins.MAIN_MENU
    private lateinit var bottomSheet: BottomSheetBehavior<View>
    private var menuFragment: MainMenuFragment? = null
    /**
     * Keeps startLocationUpdates from registering the listener twice; stopLocationUpdates resets
     * it.
     */
    private var locationUpdatesStarted = false
    /**
     * Runs on the main looper, stores the fix and passes it to every location observer.
     */
    private val locationListener = LocationListener { loc ->
        currentCoords = loc
        locationUpdatesCallbacks.getList().forEach { it.onCoordinatesChanged(loc) }
    }
    /**
     * Looked up on each access rather than cached, because each screen swap replaces the
     * container's fragment.
     */
    private val mainFragment get() = supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)
    /**
     * Registered only between onStart and onStop. A status broadcast refreshes an open order
     * screen and reloads active orders from the server.
     */
    private val orderStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            (mainFragment as? FragmentOrder)?.updateInfo()
            updateActiveOrders()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fragments with constructor arguments can't be rebuilt, so their saved state is not handed on.
        super.onCreate(null)
        // Reads the manifest meta-data value "host" into the global host, or empty if the key is
        // missing.
        host = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString("host") ?: ""
        sPref = getSharedPreferences("SelreNia", MODE_PRIVATE)
        devID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // A saved user means the app starts signed in; the JSON has the same form that
        // saveUserInfo writes.
        userInfo = sPref.getString(USER_INFO, null)?.let { gson.fromJson(it, UserInfo::class.java) }
        // OrderListTypeToken gives Gson the element type; a raw list would come back holding
        // generic maps instead of Order objects.
        sPref.getString(ACTIVE_ORDERS, null)?.let { activeOrders.addAll(gson.fromJson<ArrayList<Order>>(it, OrderListTypeToken().type)) }

        // Loaded before the layout is inflated, so the MapView starts with this configuration; the
        // user agent is sent with tile requests.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.mapView.setMultiTouchControls(true)
        binding.mapView.zoomController.setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER)
        // The tile source is chosen once from the check's answer. The custom source serves zoom 0
        // to 19 in 256-pixel PNG tiles, and a failed check falls back to the standard Mapnik
        // tiles.
        checkOurTileServer { ok ->
            binding.mapView.setTileSource(if (ok) XYTileSource("selrenia", 0, 19, 256, ".png", arrayOf(ourTileServer)) else TileSourceFactory.MAPNIK)
        }
        // MainMap observes this lifecycle, so its frame animation and nearby-car polling follow
        // pause and resume.
        mainMap = MainMap(binding.mapView, this, lifecycle)

        // Each of the three callbacks only sets the global online flag.
        connectivityChecker = ConnectivityChecker(this, object : ConnectivityChecker.NetworkStatus {
            override fun onManualDisconnect() { online = false }
            override fun onDisconnect() { online = false }
            override fun onConnected() { online = true }
        })

        // Edge-to-edge layout: the views draw under the system bars, and the listener below
        // supplies the offsets instead.
        hideSystemUI()
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Acting only on changed bar insets keeps repeated inset dispatches from moving the
            // menu button and re-notifying observers each time.
            if (bars != Insets.of(windowOffsets)) {
                windowOffsets.set(bars.left, bars.top, bars.right, bars.bottom)
                (binding.bMenu.layoutParams as androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams).topMargin = bars.top
                offsetsUpdatesCallbacks.getList().forEach { it.onOffsetsUpdate(windowOffsets) }
            }
            // Only the bottom edge carries the keyboard height. For example, opening a keyboard
            // moves it from 0 to 800 px and fires keyboardOffsetsChanged once.
            if (ime.bottom != keyboardOffsets.bottom) {
                keyboardOffsets.set(ime.left, ime.top, ime.right, ime.bottom)
                offsetsUpdatesCallbacks.getList().forEach { it.keyboardOffsetsChanged(keyboardOffsets) }
            }
            // Returned unconsumed, so child views still receive the insets.
            insets
        }
        binding.bMenu.setOnClickListener { toggleMainMenu() }
        // The scrim is shared: a tap closes the menu if it is open, otherwise the bottom sheet.
        binding.scrim.setOnClickListener {
            if (binding.menuContainer.visibility == View.VISIBLE) toggleMainMenu() else closeMainBottomSheet()
        }
        bottomSheet = BottomSheetBehavior.from(binding.bottomSheet)
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        // A sheet dragged away ends in STATE_HIDDEN, which also removes its fragment and the scrim
        // through closeMainBottomSheet.
        bottomSheet.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(sheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) closeMainBottomSheet()
            }
            override fun onSlide(sheet: View, slideOffset: Float) {}
        })

        // A restored activity starts over.
        supportFragmentManager.beginTransaction().replace(R.id.mainFragmentContainer, FirstLoadingFragment()).commit()
        // onNewIntent does the same for intents that arrive while the activity exists.
        openOrderFromIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openOrderFromIntent(intent)
    }

    private fun openOrderFromIntent(intent: Intent?) {
        // Nothing happens without a numeric orderId extra or a signed-in user.
        val orderId = intent?.getStringExtra("orderId")?.toLongOrNull() ?: return
        val user = userInfo ?: return
        getOrderInfo(getString(R.string.lang), orderId, false, user.phone, user.auth_dev_id, user.auth_key) { order ->
            // Before the cities have loaded, the order opens over the first screen once it comes.
            if (order != null && taxiInfo != null) showOrder(order, true) else pendingOrder = order
        }
    }

    override fun onStart() {
        super.onStart()
        // Not exported, so other apps cannot deliver this broadcast to the receiver.
        ContextCompat.registerReceiver(this, orderStatusReceiver, IntentFilter("ru.taxomet.selrenia.order_status_changed"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        // Must stay paired with onStart, because unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(orderStatusReceiver)
    }

    override fun onResume() {
        super.onResume()
        // osmdroid needs the activity's resume and pause forwarded to the MapView.
        binding.mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
    }

    override fun onDestroy() {
        // Dropping pending posts first keeps a still-waiting welcome dialog from opening on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
        stopLocationUpdates()
        connectivityChecker.destroy()
        binding.mapView.onDetach()
        super.onDestroy()
    }

    // ---------- navigation ----------

    private fun showMain(fragment: Fragment, addToBackStack: Boolean) {
        closeMainBottomSheet()
        // Without the back stack, the whole stack is popped first, so the new screen becomes the
        // root and Back then leaves the activity.
        if (!addToBackStack)
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.mainFragmentContainer, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * The pending order is taken once, cleared before showing, and opened above the first screen,
     * so Back returns to that screen.
     */
    fun showNewOrderFirst() {
        showMain(FragmentNewOrderFirst(), false)
        pendingOrder?.let { pendingOrder = null; showOrder(it, true) }
    }

    /**
     * The default 0 is the key repeatOrder relies on when it opens this screen for a draft.
     */
    fun showNewOrderSecond(orderId: Long = 0L) =
        showMain(FragmentNewOrderSecond().apply { arguments = bundleOf(ORDER_ID to orderId) }, true)

    fun showNewOrderOptions(orderId: Long) {
        // Does nothing until taxi info has a current city and the order is known in memory.
        val city = taxiInfo?.currentCity ?: return
        val order = loadOrderInfo(orderId) ?: return
        showMain(FragmentOrderOptions(order, city.car_options, city.currency).apply { arguments = bundleOf(ORDER_ID to orderId) }, true)
    }

    fun showOrderChoosePayment(orderId: Long) =
        showMain(FragmentChoosePayment().apply { arguments = bundleOf(ORDER_ID to orderId) }, true)

    /**
     * A view takes part in the shared-element transition only if it exists and has a transition
     * name. The same names go to the new fragment so it can match them.
     */
    fun showGetAddressFragment(index: Int, centerMarker: View?, addressView: View?, titleView: View?, headerView: View?,
                               address: AddressInfo, callback: FragmentGetAddress.OnSelectCallback) {
        // Empty for a missing view or one without a transition name.
        fun name(view: View?) = view?.let { ViewCompat.getTransitionName(it) } ?: ""
        val fragment = FragmentGetAddress.create(index, address, callback, name(addressView), name(titleView), name(centerMarker), name(headerView))
        val transaction = supportFragmentManager.beginTransaction()
        listOf(centerMarker, addressView, titleView, headerView).forEach { view ->
            if (view != null && name(view).isNotEmpty()) transaction.addSharedElement(view, name(view))
        }
        transaction.replace(R.id.mainFragmentContainer, fragment).addToBackStack(null).commit()
    }

    /**
     * The flag does double duty: an animated opening is also the only case that joins the back
     * stack.
     */
    fun showOrders(withAnimation: Boolean) =
        showMain(FragmentOrders().also { it.withAnimation = withAnimation }, withAnimation)

    fun showOrder(order: Order, addToBackStack: Boolean) =
        showMain(FragmentOrder().also { it.orderShown = order }, addToBackStack)

    fun showTariffs() = showMain(FragmentTariffs(), true)

    fun showRules() = showMain(FragmentRules(), true)

    fun showCustomPage(pageId: Int, title: String) = showMain(FragmentCustomPage.newInstance(pageId, title), true)

    fun showAddNewCardDialog() = showMain(FragmentAddCard(), true)

    /**
     * All three branches replace the back stack, so the chosen screen becomes the root.
     */
    fun showRootView() {
        when (navigationMode) {
            MainNavigationMode.NO_ORDERS -> showNewOrderFirst()
            MainNavigationMode.SINGLE_ORDER -> showOrder(activeOrders[0], false)
            MainNavigationMode.MULTIPLE_ORDERS -> showOrders(false)
        }
    }

    @Deprecated("Fragments call it to close themselves")
    override fun onBackPressed() {
        // Back closes overlays first, the bottom sheet and then the menu. Only after that does the
        // main screen get its exit animation, before the default handling pops the stack or
        // finishes the activity.
        if (bottomSheet.state != BottomSheetBehavior.STATE_HIDDEN) {
            closeMainBottomSheet()
            return
        }
        if (binding.menuContainer.visibility == View.VISIBLE) {
            toggleMainMenu()
            return
        }
        when (val top = mainFragment) {
            is FragmentTariffs -> top.animateEnd()
            is FragmentRules -> top.animateEnd()
            is FragmentCustomPage -> top.animateEnd()
            is FragmentOrders -> top.animateEnd()
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    /**
     * The menu fragment is created once, on first open; commitNow attaches it before
     * toggleNewOrderItem is called.
     */
    fun toggleMainMenu() {
        val show = binding.menuContainer.visibility != View.VISIBLE
        if (show && menuFragment == null) {
            menuFragment = MainMenuFragment()
            supportFragmentManager.beginTransaction().replace(R.id.menuContainer, menuFragment!!).commitNow()
            menuFragment?.toggleNewOrderItem(navigationMode != MainNavigationMode.NO_ORDERS)
        }
        binding.menuContainer.visibility = if (show) View.VISIBLE else View.GONE
        binding.scrim.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun toggleMenuButton(show: Boolean) {
        binding.bMenu.visibility = if (show) View.VISIBLE else View.GONE
    }

    // ---------- bottom sheet ----------

    private fun showInBottomSheet(fragment: Fragment) {
        // commit runs later, so the sheet starts expanding while the fragment is still being
        // added.
        supportFragmentManager.beginTransaction().replace(R.id.bottomSheet, fragment).commit()
        binding.scrim.visibility = View.VISIBLE
        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The state is set only when the sheet is not already hidden. Without this check, the sheet
     * callback would call this method again on every hide.
     */
    fun closeMainBottomSheet() {
        if (bottomSheet.state != BottomSheetBehavior.STATE_HIDDEN) bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        supportFragmentManager.findFragmentById(R.id.bottomSheet)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        // The scrim stays while the menu is open, because both share it.
        if (binding.menuContainer.visibility != View.VISIBLE) binding.scrim.visibility = View.GONE
    }

    fun showLoginDialog(origin: LoginOrigins) {
        // Stored before showing the sheet, so userAuthorized can continue the flow that asked for
        // login.
        loginOrigin = origin
        showInBottomSheet(FragmentLogin())
    }

    fun showLogoutConfirmation() = showInBottomSheet(FragmentLogoutRequest())

    fun showWelcomeDialog(bonuses: String) = showInBottomSheet(FragmentWelcomeBonuses.newInstance(bonuses))

    fun registerFromWelcome() = showLoginDialog(LoginOrigins.WELCOME)

    fun showAddPromoDialog() = showInBottomSheet(FragmentAddPromo())

    fun showAboutDialog() = showInBottomSheet(FragmentAbout())

    fun shareApplication() = showInBottomSheet(FragmentShareDialog())

    fun shareApplicationIntent(text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
    }

    fun showBottomDialog(title: String, message: String, positiveTitle: String, positiveAction: (() -> Unit)?,
                         negativeTitle: String, negativeAction: (() -> Unit)?, neutralTitle: String, neutralAction: (() -> Unit)?) {
        // An empty title leaves just the message; otherwise the title and message go on two lines.
        val text = if (title.isEmpty()) message else "$title\n$message"
        showInBottomSheet(FragmentBottomDialog(text, positiveTitle, positiveAction, negativeTitle, negativeAction, neutralTitle, neutralAction))
    }

    fun showRequestGPSFragment() = showInBottomSheet(FragmentAllowGPS())

    fun showEnableGPSDialog(forUserInitialize: Boolean) = showInBottomSheet(FragmentEnableGPS())

    // ---------- location ----------

    fun tryToEnablePreciseLocationUpdates(shouldShowRequestDialog: Boolean, requestIfNotAllowed: Boolean): EnableLocationUpdatesResult {
        // The checks run in order: first the fine-location permission, then the system location
        // switch. Updates start only when both pass. Without permission, the method either asks
        // for both location permissions or, if asking is not wanted, may explain why.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (requestIfNotAllowed) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION)
                return EnableLocationUpdatesResult.PERMISSION_ASKED
            }
            if (shouldShowRequestDialog) showRequestGPSFragment()
            return EnableLocationUpdatesResult.SHOW_WHY
        }
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // GPS_DISABLED means the system location switch is off, not that one particular provider
        // is.
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            if (shouldShowRequestDialog) showEnableGPSDialog(false)
            return EnableLocationUpdatesResult.GPS_DISABLED
        }
        // Does nothing if updates are already running.
        startLocationUpdates()
        return EnableLocationUpdatesResult.OK
    }

    /**
     * Registers the same listener with each provider that is enabled at call time, every 2 s and
     * with no minimum distance. If neither provider is enabled, the flag stays false, so a later
     * call can try again.
     */
    @Suppress("MissingPermission")
    private fun startLocationUpdates() {
        if (locationUpdatesStarted) return
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 2000L, 0f, locationListener, Looper.getMainLooper())
                locationUpdatesStarted = true
            }
        }
    }

    /**
     * removeUpdates drops the listener from every provider at once.
     */
    private fun stopLocationUpdates() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        locationUpdatesStarted = false
    }

    /**
     * Asks Play services whether the settings allow high-accuracy updates. If not, and the problem
     * is resolvable, the system dialog opens and its answer arrives in onActivityResult under
     * ENABLE_GPS_ACTIVITY.
     */
    fun enableGPS() {
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L).build()).build()
        LocationServices.getSettingsClient(this).checkLocationSettings(request)
            .addOnSuccessListener(EnableGpsResponseCallback)
            .addOnFailureListener { (it as? ResolvableApiException)?.startResolutionForResult(this, ENABLE_GPS_ACTIVITY) }
    }

    /**
     * The city found for the coordinates becomes current and is marked as not chosen by the user;
     * a null answer changes nothing.
     */
    fun getCityIdByLocation(lon: Double, lat: Double) {
        getCityIdByLocation(lon, lat) { id -> if (id != null) changeCurrentCity(id, false) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; for LOCATION that is fine location, the first
        // permission asked.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (!granted) return
        val orderFragment = mainFragment as? FragmentOrder
        when (requestCode) {
            // Both flags are false, so a grant cannot lead to another prompt or dialog.
            LOCATION -> tryToEnablePreciseLocationUpdates(false, false)
            // The receipt action is repeated only if the order screen is still on top.
            WRITE_EXTERNAL_RECEIPT_SAVE -> orderFragment?.onSaveClick()
            WRITE_EXTERNAL_RECEIPT_SHARE -> orderFragment?.onShareClick()
        }
    }

    @Deprecated("startResolutionForResult answers here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Coming back OK from the settings dialog retries without prompting again.
        if (requestCode == ENABLE_GPS_ACTIVITY && resultCode == RESULT_OK) tryToEnablePreciseLocationUpdates(false, false)
    }

    // ---------- account ----------

    private fun saveUserInfo() {
        // Writing null removes the key, so a signed-out state survives a restart. Observers are
        // notified on every save.
        sPref.edit().putString(USER_INFO, userInfo?.let { gson.toJson(it) }).apply()
        userInfoUpdatesCallbacks.getList().forEach { it.onAccountInfoUpdate(userInfo) }
    }

    /**
     * Closes the sheet, saves the user, refreshes the account from the server, and then resumes
     * the flow recorded in loginOrigin.
     */
    fun userAuthorized(user: UserInfo) {
        userInfo = user
        closeMainBottomSheet()
        saveUserInfo()
        updateUserInfoFromServer()
        // Only ADD_CARD and ORDER_TAXI continue; other origins stay on the current screen.
        when (loginOrigin) {
            LoginOrigins.ADD_CARD -> showAddNewCardDialog()
            LoginOrigins.ORDER_TAXI ->
                (mainFragment as? FragmentNewOrderSecond)?.placeOrder()
            else -> {}
        }
    }

    /**
     * Clears the user and the active orders both in memory and in storage, then notifies account
     * observers through saveUserInfo.
     */
    fun logoutUser() {
        userInfo = null
        activeOrders.clear()
        sPref.edit().remove(ACTIVE_ORDERS).apply()
        closeMainBottomSheet()
        saveUserInfo()
    }

    fun updateUserInfoFromServer() {
        val user = userInfo ?: return
        updateAccountInfo(getString(R.string.lang), taxiInfo?.currentCity_2 ?: 0, user.phone, user.auth_dev_id, user.auth_key,
            sPref.getString(FIREBASE_TOKEN, "") ?: "") { error, balance, bonuses, refCode, cards, cashless, _ ->
            val current = userInfo
            // The answer is applied only without an error and while the same phone is still signed
            // in, so a late reply after logout or an account switch is dropped. Each null field
            // keeps its old value.
            if (error == null && current != null && current.phone == user.phone) {
                current.account = balance ?: current.account
                current.bonuses = bonuses ?: current.bonuses
                current.referrer = refCode ?: current.referrer
                current.cards = cards ?: current.cards
                current.cashless = cashless ?: current.cashless
            }
            // Saved and broadcast even when nothing was applied.
            saveUserInfo()
        }
    }

    fun updateUserBonuses(bonuses: Float) {
        // The second screen asks for a new price on every account update, and each price brings the bonuses back.
        if (userInfo?.bonuses == bonuses) return
        userInfo?.bonuses = bonuses
        saveUserInfo()
    }

    // ---------- taxi info and cities ----------

    fun requestTaxiInfo(result: RequestTaxiInfoResult?) {
        // Each request gets its own callback object holding the optional result listener.
        getTaxiInfo(getString(R.string.lang), RequestTaxiInfoCallback(result, this))
    }

    fun saveTaxiInfo() {
        sPref.edit().putString(TAXI_INFO, gson.toJson(taxiInfo)).apply()
    }

    fun changeCurrentCity(cityId: Int, byUser: Boolean) {
        val info = taxiInfo ?: return
        // An id that is already current, or that no city in the list has, changes nothing, so
        // observers hear only real changes.
        if (cityId == info.currentCity_2 || info.cities.none { it.id == cityId }) return
        info.currentCity_2 = cityId
        saveTaxiInfo()
        // The map fetches nearby cars again when the city really changes and polling is on.
        mainMap?.cityId = cityId
        currentCityCallbacks.getList().forEach { it.onCurrentCityChange(cityId, byUser) }
    }

    // ---------- orders ----------

    fun loadOrderInfo(orderId: Long): Order? = orders[orderId] ?: activeOrders.firstOrNull { it.id == orderId }

    /**
     * Drafts and viewed orders live only in this map; loadOrderInfo prefers them over an active
     * order with the same id.
     */
    fun saveOrderInfo(order: Order) {
        orders[order.id] = order
    }

    /**
     * Replaces the list, saves it for the next start, and updates the menu's new-order item, whose
     * state depends on navigationMode.
     */
    fun newActiveOrders(newOrders: List<Order>) {
        activeOrders.clear()
        activeOrders.addAll(newOrders)
        sPref.edit().putString(ACTIVE_ORDERS, gson.toJson(activeOrders)).apply()
        menuFragment?.toggleNewOrderItem(navigationMode != MainNavigationMode.NO_ORDERS)
    }

    private fun updateActiveOrders() {
        val user = userInfo ?: return
        // A null list leaves the current active orders untouched.
        getOrders(getString(R.string.lang), ACTIVE_ORDERS_ONLY, user.phone, user.auth_dev_id, user.auth_key) { _, list, _ ->
            if (list != null) newActiveOrders(list)
        }
    }

    /**
     * Drops the draft kept under id 0 and shows the new order as the root screen.
     */
    fun newOrderCreated(order: Order) {
        orders.remove(0L)
        // Any older copy is replaced by the new one at the end. For example, active ids [5, 7]
        // plus a new 7 give [5, 7] with the fresh 7 last.
        newActiveOrders(activeOrders.filter { it.id != order.id } + order)
        showOrder(order, false)
    }

    fun orderNotActiveAnymore(order: Order, isCanceled: Boolean) {
        newActiveOrders(activeOrders.filter { it.id != order.id })
    }

    /**
     * Builds a draft from an old order and opens the first screen. With two or more stops, the
     * second screen opens above it.
     */
    fun repeatOrder(order: Order, backwards: Boolean) {
        val draft = Order()
        draft.city_id = order.city_id
        // Copied lists, so editing the draft leaves the old order unchanged; going backwards
        // reverses the stops and clears the entrance.
        draft.addresses = ArrayList(if (backwards) order.addresses.reversed() else order.addresses)
        draft.car_options = ArrayList(order.car_options)
        draft.comment = order.comment
        draft.entrance = if (backwards) "" else order.entrance
        draft.paymentInfo = getFirstValidPayment()
        saveOrderInfo(draft)
        showNewOrderFirst()
        if (draft.addresses.size > 1) showNewOrderSecond()
    }

    fun saveDefaultPayment(payment: PaymentInfo) {
        sPref.edit().putString(DEFAULT_PAYMENT_INFO, gson.toJson(payment)).apply()
    }

    /**
     * Falls back to cash in these cases: nothing is saved, taxi info is not loaded, the saved
     * method no longer exists for the user or city, or the city does not accept its type.
     */
    fun getFirstValidPayment(): PaymentInfo {
        val cash = PaymentInfo(PaymentType.CASH, null, null, 0)
        val saved = sPref.getString(DEFAULT_PAYMENT_INFO, null)?.let { gson.fromJson(it, PaymentInfo::class.java) } ?: return cash
        val city = taxiInfo?.currentCity ?: return cash
        val user = userInfo
        val valid = when (saved.type) {
            // A card counts only if the user still has that card id and it has not expired.
            PaymentType.CARD -> user != null && user.cards.any { it.id == saved.cardInfo?.id && !it.isExpired }
            // Account payment needs a signed-in user; a saved cashless entry must still be among
            // the user's entries.
            PaymentType.ACCOUNT -> user != null && (saved.cashlessInfo == null || user.cashless.any { it.id == saved.cashlessInfo.id })
            PaymentType.OPTION -> city.car_options.any { it.is_payment && it.extern_id == saved.optionId }
            else -> true
        }
        // Option payments are checked against the city's car options instead of payment_types.
        return if (valid && (saved.type == PaymentType.OPTION || saved.type in city.payment_types)) saved else cash
    }

    // ---------- system UI ----------

    fun toggleMap(show: Boolean) {
        binding.mapView.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    fun toggleBottomOffset(show: Boolean) {
        // The spacer takes the height of the bottom system bar from the last insets seen.
        binding.bottomOffset.layoutParams.height = if (show) windowOffsets.bottom else 0
        binding.bottomOffset.requestLayout()
    }

    fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the root view's window token when nothing has focus.
        imm.hideSoftInputFromWindow((currentFocus ?: binding.root).windowToken, 0)
    }
}
