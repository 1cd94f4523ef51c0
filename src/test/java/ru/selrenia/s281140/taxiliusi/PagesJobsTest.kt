/*
 * MainActivity runs under Robolectric against the local test server in `server`. PagesTest holds
 * the shared helpers, and PagesJobsTest the scenarios for the orders list, the tariffs, rules and
 * custom pages, About and the loading screen's offline state. The helpers reach the server over
 * real HTTP and sign in with the same three login calls the app makes, reading the one-time code
 * from the server's private session map. The resulting UserInfo is then handed to the activity.
 * Delayed work on the main Looper, such as the menu's navigation or the order poll, runs as
 * `advance` moves that Looper's clock on.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** Sign-in and orders over the stand-in's endpoints, the side menu and the main fragment's views. */
abstract class PagesTest : AppTest() {
    /**
     * The number that signIn sends to the login endpoints and puts into the UserInfo it returns.
     */
    protected val phone = "+79990001122"

    /** POSTs to the stand-in as the client does; the answer as JSON. */
    private fun post(name: String, vararg kv: Pair<String, String>): JSONObject {
        val c = URL("$host/ajax/$name.php").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        // Only the values are URL-encoded, and the keys go out as written, so names such as
        // street[] reach the server with their brackets. The pairs are joined with '&' in the
        // given order, so a repeated key is sent twice rather than replaced.
        c.outputStream.use { o -> o.write(kv.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
        // The reply is parsed as one JSON object, so a body that is not JSON throws JSONException.
        // An error HTTP status makes getInputStream throw IOException.
        return JSONObject(c.inputStream.reader().readText())
    }

    /** Signs in over the stand-in's login endpoints (the code it sent read from its state), as FragmentLogin would. */
    protected fun signIn(): UserInfo {
        // Step one opens a login session for the phone. Step two asks for a code, sending the
        // captcha empty.
        val session = post("get_login_session", "phone" to phone).getString("session_id")
        post("login_request_code", "session_id" to session, "phone" to phone, "captcha" to "", "city_id" to "1")
        // The code is not in any reply read here, so it is read from Login's private sessions map
        // by reflection, keyed by the session id from step one. The cast and the !! fail the test
        // if that map or its entry is not as expected.
        val login = server.state.login
        val sessions = login.javaClass.getDeclaredField("sessions").apply { isAccessible = true }.get(login) as Map<*, *>
        val code = (sessions[session] as standin.server.Session).code!!
        // The returned key, together with activity.devID, is what later calls send as key and
        // dev_id. The UserInfo starts with zero values and empty lists.
        val key = post("login_check_code", "session_id" to session, "dev_id" to activity.devID, "code" to code, "city_id" to "1").getString("key")
        return UserInfo(phone, 0f, 0f, key, activity.devID, ArrayList(), ArrayList(), "", Currency.RUR, ArrayList())
    }

    /**
     * Puts login, dev_id and key ahead of the given pairs, with the last two taken from this
     * UserInfo's auth_dev_id and auth_key.
     */
    protected fun UserInfo.call(name: String, vararg kv: Pair<String, String>) =
        post(name, "login" to phone, "dev_id" to auth_dev_id, "key" to auth_key, *kv)

    /**
     * Places a one-stop order in city 1 and returns the server's order_id as a String. Extra pairs
     * follow the defaults, so a second street[], house[] and lonlat[] are sent alongside the
     * first, and the test below expects two stops from them.
     */
    protected fun UserInfo.placeOrder(vararg extra: Pair<String, String>) = call("add_order", "city_id" to "1",
        "street[]" to "ул. Ленина", "house[]" to "40", "lonlat[]" to "61.32;56.81", *extra).getString("order_id")

    /**
     * Runs the main Looper's tasks that fall due within the next `millis` of its clock, moving
     * that clock forward.
     */
    protected fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Opens the side menu and taps the row with this text; the menu navigates 300 ms later. */
    protected fun menuClick(text: String) {
        // Moves the main clock a second on first, so work posted by the previous step has run
        // before the menu button is tapped.
        advance(1000)
        activity.binding.bMenu.performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rvMainMenu)!!
        // The menu's RecyclerView is measured and laid out by hand at 600×3000 px so that it binds
        // its rows as children. first() throws NoSuchElementException if no bound row has the
        // text.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 600, 3000)
        (0 until rv.childCount).map { rv.getChildAt(it) as TextView }.first { it.text == text }.performClick()
        // Covers the 300 ms delay before the menu navigates.
        advance(300)
    }

    /**
     * Looks the id up in the current main fragment's view. Either !! fails the test at once if the
     * fragment or the view is missing.
     */
    protected fun view(id: Int): View = mainFragment()!!.requireView().findViewById(id)!!

    /**
     * The HTML last given to loadDataWithBaseURL on that WebView, or null if there was none. The
     * tests compare it with the text cached in sPref.
     */
    protected fun loaded(id: Int) = shadowOf(view(id) as WebView).lastLoadDataWithBaseURL?.data
}

/** The orders list, the information pages, About and the loading screen's connectivity, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PagesJobsTest : PagesTest() {
    @Test
    fun ordersListPollsActiveOrdersPagesHistoryAndOpensAnOrder() {
        launchToNewOrder()
        val user = signIn()
        // Twelve orders are placed and cancelled to fill the history. The cancel call sends the
        // order id under an empty key.
        repeat(12) { user.call("cancel_order", "" to user.placeOrder()) }
        // One order booked for 2099 stays active, with a second stop and car option 1. With the
        // twelve cancelled orders that makes the 13 rows the wait below expects.
        val active = user.placeOrder("year" to "2099", "month" to "1", "day" to "1", "hour" to "10",
            "street[]" to "ул. Мира", "house[]" to "15", "lonlat[]" to "61.33;56.82", "car_option[]" to "1")
        activity.userAuthorized(user)
        menuClick(activity.getString(R.string.main_menu_button_orders))
        waitUntil { mainFragment() is FragmentOrders }
        val rv = view(R.id.rvOrdersListView) as RecyclerView
        // the active order on top, then the history paged in as the list scrolls, until an empty page
        waitUntil { rv.scrollToPosition(rv.adapter!!.itemCount - 1); rv.adapter!!.itemCount == 13 }
        // With exactly one active order the activity is in SINGLE_ORDER mode.
        assertEquals(MainNavigationMode.SINGLE_ORDER, activity.navigationMode)
        rv.scrollToPosition(0); settle(100)
        // The check uses the first five characters of status 7's string, formatted with an empty
        // argument, so it does not depend on what that argument is.
        assertTrue((rv.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text.contains(activity.getString(R.string.c_fo_order_status_7, "").take(5)))

        // the poll follows the server: the order cancelled elsewhere leaves no active orders
        user.call("cancel_order", "" to active)
        // Moves the main clock 15 s on, so the next poll of active orders can run against the
        // server.
        advance(15000)
        waitUntil { activity.activeOrders.isEmpty() }
        assertEquals(MainNavigationMode.NO_ORDERS, activity.navigationMode)
        // refreshing starts the history over from page 0, where the cancelled order now comes first
        view(R.id.bRefresh).performClick()
        // The wait expects ten rows, the first page of the now thirteen-order history, and
        // bRefresh enabled again.
        waitUntil { rv.adapter!!.itemCount == 10 && view(R.id.bRefresh).isEnabled }

        rv.scrollToPosition(0); settle(100)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { mainFragment() is FragmentOrder }
        val listed = (mainFragment() as FragmentOrder).orderShown!!
        // The order opened from the list must keep its id, both stops and its one car option, that
        // is [id, 2, 1].
        assertEquals(listOf(active.toLong(), 2L, 1L), listOf(listed.id, listed.addresses.size.toLong(), listed.car_options.size.toLong()))
        // the same order fetched alone, as a notification's tap does, keeps its last stop and option too
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent().putExtra("orderId", active)))
        // The !== check requires a newly fetched object rather than the one opened from the list.
        waitUntil { (mainFragment() as? FragmentOrder)?.orderShown?.let { it !== listed && it.addresses.size == 2 && it.car_options.size == 1 } == true }
    }

    @Test
    fun tariffsRulesAndCustomPagesLoadFromTheHostAndCache() {
        launchToNewOrder()
        menuClick(activity.getString(R.string.main_menu_button_tariffs))
        waitUntil { mainFragment() is FragmentTariffs && view(R.id.wvPage).visibility == View.VISIBLE }
        // The tariffs page is cached in sPref under text_rates, and the WebView must have been
        // given exactly that text.
        val tariffs = activity.sPref.getString("text_rates", "")!!
        assertTrue(tariffs.contains("Заречный") && tariffs.contains("Километр"))
        assertEquals(tariffs, loaded(R.id.wvPage))
        assertEquals(View.GONE, view(R.id.pbPageLoad).visibility)
        // the page's text takes the theme's colour once it has loaded
        val wv = view(R.id.wvPage) as WebView
        // onPageFinished is called by hand on the WebView's client. The client is expected to
        // answer by loading a javascript: URL that sets the body's color.
        shadowOf(wv).webViewClient.onPageFinished(wv, "$host/?ajax&lang=ru&id=2")
        assertTrue(shadowOf(wv).lastLoadedUrl!!.startsWith("javascript:document.body.style.setProperty(\"color\""))

        activity.onBackPressed()
        menuClick(activity.getString(R.string.main_menu_button_rules))
        waitUntil { mainFragment() is FragmentRules && view(R.id.wvTerms).visibility == View.VISIBLE && view(R.id.wvPrivacy).visibility == View.VISIBLE }
        assertEquals(activity.sPref.getString("text_rules", null), loaded(R.id.wvTerms))
        assertEquals(activity.sPref.getString("text_privacy", null), loaded(R.id.wvPrivacy))
        val tabs = view(R.id.tabLayout) as TabLayout
        // Selecting the second tab must hide the terms tab and show the privacy one.
        tabs.getTabAt(1)!!.select()
        assertEquals(View.GONE, view(R.id.tabRules).visibility)
        assertEquals(View.VISIBLE, view(R.id.tabPrivacy).visibility)

        activity.onBackPressed()
        // No string resource names this row, so it is tapped by its literal title. Its page is
        // expected to contain the promo code ZARECH50.
        menuClick("Акции")
        waitUntil { mainFragment() is FragmentCustomPage && loaded(R.id.wvPage)?.contains("ZARECH50") == true }
        assertEquals("Акции", (view(R.id.tvHeader) as TextView).text)
    }

    @Test
    @Config(qualifiers = "w1700dp-h900dp")
    fun loadingScreenWiderThanItsImage() {
        launchToNewOrder()
    }

    @Test
    fun aboutShowsTheTaxiTheHostAndTheVersion() {
        launchToNewOrder()
        menuClick(activity.getString(R.string.main_menu_button_about))
        waitUntil { sheetFragment() is FragmentAbout }
        val text = sheetFragment()!!.requireView().findViewById<TextView>(R.id.tvInfo)!!.text.toString()
        // The assertion's message is the text itself, so a failure shows what About displayed.
        assertTrue(text, text.contains("Такси Ромашка") && text.contains(host) && text.endsWith("Версия: 1"))
    }

    @Test
    fun loadingScreenGoesOfflineAndReloadsOnReconnect() {
        // The server is stopped before launch, so the first load fails and the error message
        // shows.
        server.stop()
        online = false   // as in a fresh process: earlier tests leave it set, and a second request in flight would race the offline scene
        launch()
        waitUntil { activity.findViewById<View>(R.id.tvErrorMessage)!!.visibility == View.VISIBLE }
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Network loss is simulated by calling onLost on each callback registered with the
        // ConnectivityManager. The offline title then replaces the error message.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        waitUntil { activity.findViewById<View>(R.id.tvOfflineTitle)!!.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bRetry)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvErrorMessage)!!.visibility)

        server.start()
        // With the server back, onAvailable on the same callbacks must make the loading screen
        // reload by itself, without a tap on bRetry, and reach the first new-order screen.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        waitUntil { mainFragment() is FragmentNewOrderFirst }
    }
}
