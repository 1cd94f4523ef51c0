/*
 * These tests stop and restart the local server mid-test to switch between network errors and real
 * answers, for the orders list and the information pages. They reuse PagesTest's sign-in, order
 * and view helpers. They read the pages' cache in sPref, and write to it once to seed a cached
 * tariffs page.
 */
package ru.selrenia.s281140.taxiliusi

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The error paths of the orders list and the information pages. */
@RunWith(RobolectricTestRunner::class)
class PagesRulesTest : PagesTest() {
    /**
     * The text of a TextView in the main fragment, as a String for assertEquals.
     */
    private fun text(id: Int) = (view(id) as TextView).text.toString()

    @Test
    fun ordersListShowsNetworkErrorsAndARejectedKeyLogsOutToLoginThatReloadsTheList() {
        launchToNewOrder()
        // The key was never issued by the server. The first request cannot connect, and once the
        // server is back it rejects the key.
        activity.userAuthorized(UserInfo(phone, 0f, 0f, "never-issued", activity.devID, ArrayList(), ArrayList(), "", Currency.RUR, ArrayList()))
        server.stop()
        // The list is opened directly while the server is down, so it must show the network error
        // string.
        activity.showOrders(true)
        waitUntil { mainFragment() is FragmentOrders && view(R.id.noConnectionOrders).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.c_fga_network_error), text(R.id.noConnectionOrders))

        // the stand-in back: it rejects the key (error_code 1), so the user is logged out
        server.start()
        view(R.id.bRefresh).performClick()
        waitUntil { activity.userInfo == null && view(R.id.tvNoAccount).visibility == View.VISIBLE }
        assertEquals(View.GONE, view(R.id.rvOrdersListView).visibility)
        view(R.id.bConfirm).performClick()
        waitUntil { sheetFragment() is FragmentLogin }

        // signing in from there loads the list on the same screen, the booked order polled again
        val user = signIn()
        // One cancelled order for the history and one booked for 2099 that stays active give the
        // two rows and one polled order awaited below.
        user.call("cancel_order", "" to user.placeOrder())
        user.placeOrder("year" to "2099", "month" to "1", "day" to "1", "hour" to "10")
        activity.userAuthorized(user)
        val rv = view(R.id.rvOrdersListView) as RecyclerView
        waitUntil { rv.adapter!!.itemCount == 2 && activity.activeOrders.size == 1 }
        assertEquals(View.GONE, view(R.id.tvNoAccount).visibility)
    }

    @Test
    fun pagesOfflineShowTheCacheElseTheConnectionErrorThatALoadedPageCovers() {
        launchToNewOrder()
        server.stop()
        activity.showTariffs()
        waitUntil { mainFragment() is FragmentTariffs && view(R.id.noConnection).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.c_fr_connection_error), text(R.id.tvNoConnection))
        assertEquals(View.GONE, view(R.id.wvPage).visibility)

        activity.onBackPressed()
        // Seeds the cache the tariffs page falls back on when the server is down. apply() updates
        // the in-memory preferences at once.
        activity.sPref.edit().putString("text_rates", "<p>cached</p>").apply()
        activity.showTariffs()
        waitUntil { mainFragment() is FragmentTariffs && mainFragment()!!.isResumed }
        // The extra second lets the failed load finish before the checks.
        settle(1000)
        assertEquals("<p>cached</p>", loaded(R.id.wvPage))
        assertEquals(View.VISIBLE, view(R.id.wvPage).visibility)
        assertEquals(View.GONE, view(R.id.noConnection).visibility)

        // rules with no cache show the error; back online, a pull loads them over it
        activity.onBackPressed()
        activity.showRules()
        waitUntil { mainFragment() is FragmentRules && view(R.id.noConnection).visibility == View.VISIBLE }
        server.start()
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling it
        // directly acts as a pull on the terms page.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(view(R.id.swipeRefreshTerms)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { view(R.id.wvTerms).visibility == View.VISIBLE }
        val root = view(R.id.noConnection).parent as ViewGroup
        // Later children of a ViewGroup are drawn over earlier ones by default, so the loaded tabs
        // cover the error view.
        assertTrue(root.indexOfChild(view(R.id.noConnection)) < root.indexOfChild(view(R.id.tabRules)))
    }
}
