/*
 * Follows an order from placing to completion against the server AppTest starts: FragmentOrder's
 * status line, map overlays and car card, cancelling, repeating the route backwards, feedback
 * through ExternalDialogsActivity, receipts, push messages and their notifications. Most jobs
 * start from placeOrder, which launches the app and signs in over the server's HTTP endpoints
 * instead of the login UI. It then saves a two-stop draft built from the seed data and presses
 * order on the second new-order screen. refresh drives FragmentOrder's periodic update by
 * advancing the main looper's clock by ORDER_UPDATE_PERIOD. The server moves each order on by its
 * own clock, so tests that need a particular status keep refreshing until they see it. The rule
 * tests at the end build Order objects by hand and show them with no user signed in, so nothing
 * refreshes them and only what FragmentOrder draws is checked.
 */
package ru.selrenia.s281140.taxiliusi

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.server.Seed

/** Following a placed order (issue 7): status, cancel, repeat, feedback, receipts, pushes. */
@RunWith(RobolectricTestRunner::class)
class FollowJobsTest : AppTest() {
    private val phone = "+79990001122"
    private val looper get() = shadowOf(Looper.getMainLooper())

    // ---------- helpers ----------

    private fun api(name: String, vararg kv: Pair<String, String>): JSONObject {
        // Values are URL-encoded but keys are not. Each call is a plain GET made on the test
        // thread, without going through the app.
        val q = kv.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val c = URL("$host/ajax/$name.php?$q").openConnection() as HttpURLConnection
        // The whole body is parsed as one JSON object; an answer that is not JSON throws and fails
        // the test.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** What the stand-in prints to its log while block runs. */
    private fun serverLog(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Everything printed from any thread while block runs is captured; finally restores the
        // old stream even when block throws.
        System.setOut(PrintStream(out, true))
        try { block() } finally { System.setOut(old) }
        return out.toString()
    }

    /** Signs in over the stand-in's login endpoints and hands the user to the app as FragmentLogin does. */
    private fun signIn() {
        val city = activity.taxiInfo!!.currentCity!!
        val session = api("get_login_session", "phone" to phone).getString("session_id")
        // Only the code request is wrapped, so the captured text holds the code printed for it;
        // the captcha is sent empty.
        val log = serverLog { api("login_request_code", "session_id" to session, "phone" to phone, "captcha" to "", "city_id" to "${city.id}") }
        // The !! fails the test when no code was printed during the request.
        val code = Regex("login code (\\d{4})").find(log)!!.groupValues[1]
        val r = api("login_check_code", "session_id" to session, "dev_id" to activity.devID, "code" to code, "referrer" to "", "city_id" to "${city.id}")
        // Hands the answer to the app as a signed-in user: phone, key and referrer come straight
        // from the answer, and bonuses are parsed from their string form to a float.
        activity.userAuthorized(UserInfo(r.getString("phone"), 0f, r.getString("bonuses").toFloat(), r.getString("key"), activity.devID,
            ArrayList(), ArrayList(), r.getString("referrer"), city.currency, ArrayList()))
    }

    private fun stops(vararg houses: Int): ArrayList<AddressInfo> {
        // Only places of type house are used, from the seed city matching the app's current city,
        // so an index picks the same address on every run.
        val places = Seed.cities.first { it.id == activity.taxiInfo!!.currentCity_2 }.places.filter { it.type == "house" }
        // Each index picks from that filtered list; an index past its end throws
        // IndexOutOfBoundsException.
        return ArrayList(houses.map { places[it] }.map {
            AddressInfo(it.boundary, it.city, it.street, it.house, it.title, it.type, it.pt.lon, it.pt.lat, CheckAddressResultCode.OK, 0, "")
        })
    }

    private fun orderFragment() = mainFragment() as? FragmentOrder

    /**
     * Signs in and places a two-stop order from the second new-order screen; [shown] runs once
     * FragmentOrder is up, before the stand-in answers its first refresh.
     */
    private fun placeOrder(inHours: Int = 0, shown: (FragmentOrder) -> Unit = {}): FragmentOrder {
        launchToNewOrder()
        signIn()
        // Stops 0 and 7 form the two-stop route that every placed order uses.
        val draft = Order().apply { city_id = activity.taxiInfo!!.currentCity_2; addresses = stops(0, 7) }
        // With inHours at 0, rideTime stays unset. Otherwise the time is now plus inHours, with
        // the month passed zero-based, as Calendar gives it.
        if (inHours > 0) Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, inHours) }.let {
            draft.rideTime = RideTimeInfo(false, it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH),
                it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE))
        }
        activity.saveOrderInfo(draft)
        activity.showNewOrderSecond()
        waitUntil { (mainFragment() as? FragmentNewOrderSecond)?.isResumed == true }
        activity.findViewById<View>(R.id.bOrder)!!.performClick()
        val end = System.currentTimeMillis() + 10000
        // Busy-waits up to 10 s, without idling the looper, for the server thread to record the
        // order; if the order never appears, the waitUntil below times out instead.
        while (server.state.orders.all.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        synchronized(server.state) {   // holds the stand-in's answers while the screen comes up
            waitUntil { orderFragment()?.isResumed == true }
            shown(orderFragment()!!)
        }
        val f = orderFragment()!!
        // Returns only after the answer to the first refresh is in.
        waitUntil { !f.isUpdateInProgress }
        return f
    }

    /** One refresh period on the looper's clock: FragmentOrder asks the stand-in again. */
    private fun refresh(f: FragmentOrder) {
        // Moves the looper's clock forward by one update period, so the refresh FragmentOrder has
        // posted runs now.
        looper.idleFor(Duration.ofMillis(ORDER_UPDATE_PERIOD))
        waitUntil { !f.isUpdateInProgress }
    }

    private fun completedOrder(): FragmentOrder {
        val f = placeOrder()
        val end = System.currentTimeMillis() + 20000
        // Refreshes until the order reaches status 4, which the first job shows as finished, and
        // fails after 20 s of real time.
        while (f.orderShown!!.status != 4) { check(System.currentTimeMillis() < end); refresh(f) }
        return f
    }

    private fun text(f: FragmentOrder, id: Int) = f.requireView().findViewById<TextView>(id)!!.text.toString()
    private fun visible(f: FragmentOrder, id: Int) = f.requireView().findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun click(f: FragmentOrder, id: Int) = f.requireView().findViewById<View>(id)!!.performClick()
    /**
     * Returns a copy, so assertions don't walk the live overlay list.
     */
    private fun overlays() = activity.binding.mapView.overlays.toList()

    private fun push(vararg data: Pair<String, String>) {
        // A service is built and created under Robolectric, and onMessageReceived gets a message
        // that carries only the given data pairs.
        val svc = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        svc.onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())
    }

    /**
     * The shadow of the system NotificationManager; the push tests look up posted notifications in
     * it by id.
     */
    private fun notifications() =
        shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    // ---------- jobs ----------

    @Test
    fun j25_watchesTheOrderOnTheMapAndScreen() {
        // The callback runs while placeOrder holds the server's lock, so it sees the screen before
        // any refresh answer: the search text and the search circle.
        val f = placeOrder { f ->
            assertEquals("Ищем машину…", text(f, R.id.statusStr))
            assertTrue(overlays().any { it is CircleMapOverlay })
        }
        val o = server.state.orders.all.single()
        // the stand-in moves on by the clock, so which of statuses 1-3 a refresh meets varies
        for (k in 1..4) {
            // The first pass checks what placeOrder already loaded; every later pass refreshes
            // once first.
            if (k > 1) refresh(f)
            val shown = f.orderShown!!
            when (shown.status) {
                1 -> {
                    // Once the order is taken, a car marker replaces the search circle.
                    assertTrue(overlays().any { it is Marker })
                    assertTrue(overlays().none { it is CircleMapOverlay })
                    assertEquals("${o.driver!!.car.marka} ${o.driver!!.car.model}", text(f, R.id.carInfoStr))
                    // flCarNumber holds the plate as its first child, the TextView that
                    // CarInfo.getCarNumberView inflates with the plate text.
                    val plate = f.requireView().findViewById<android.view.ViewGroup>(R.id.flCarNumber)!!.getChildAt(0) as TextView
                    assertEquals(o.driver!!.car.nomer, plate.text.toString())
                    // A route line is drawn only when the order has a taxi path.
                    if (shown.taxiPath != null) assertTrue(overlays().any { it is Polyline })
                    // The countdown may be negative, because the driver can be late;
                    // lateDriverAndPaidWaitingTurnRedAndCancelTextFollowsStatus checks that case.
                    assertTrue(text(f, R.id.statusStr).matches(Regex("Водитель в пути: -?\\d+:\\d\\d")))
                }
                2 -> assertTrue(text(f, R.id.statusStr).startsWith("Водитель ждёт: "))
                3 -> assertTrue(text(f, R.id.statusStr).matches(Regex("В пути: \\d+:\\d\\d")))
            }
        }
        // This loop has no timeout of its own; each refresh's waitUntil is the only limit.
        while (f.orderShown!!.status != 4) refresh(f)
        assertEquals(2, f.orderShown!!.addresses.size)
        assertEquals("Заказ выполнен", text(f, R.id.statusStr))
        // A finished order removes both the car marker and the search circle.
        assertTrue(overlays().none { it is Marker || it is CircleMapOverlay })
        assertTrue(visible(f, R.id.cvFeedbackBackground) && visible(f, R.id.repeatBtn) && !visible(f, R.id.cancelBtn))
        // A finished order is no longer among the activity's active orders.
        assertTrue(activity.activeOrders.isEmpty())
    }

    @Test
    fun j26_cancelsAScheduledOrder() {
        val f = placeOrder(inHours = 3)
        // An order placed three hours ahead starts in status 7.
        assertEquals(7, f.orderShown!!.status)
        click(f, R.id.cancelBtn)
        assertTrue(visible(f, R.id.cvCancelOrder))
        // The cancel title shown for an order no driver has taken yet.
        assertEquals(activity.getString(R.string.cancel_order_new), text(f, R.id.tvCancelOrderTitle))
        click(f, R.id.bCancelYes)
        waitUntil { f.orderShown!!.status == 5 }
        // The server recorded when the order was cancelled.
        assertNotNull(server.state.orders.all.single().cancelled)
        assertEquals("Заказ отменён", text(f, R.id.statusStr))
        // After cancelling, only the repeat-backwards button is left, and the confirm card has
        // closed.
        assertTrue(!visible(f, R.id.cancelBtn) && visible(f, R.id.repeatBackwardsBtn) && !visible(f, R.id.cvCancelOrder))
        assertTrue(activity.activeOrders.isEmpty())
    }

    @Test
    fun j27_repeatsAFinishedRideBackwards() {
        val f = completedOrder()
        // Street plus house identifies each stop.
        val route = f.orderShown!!.addresses.map { it.street + it.house }
        click(f, R.id.repeatBackwardsBtn)
        waitUntil { (mainFragment() as? FragmentNewOrderSecond)?.isResumed == true }
        // The draft under id 0 now holds the same stops in reverse order.
        assertEquals(route.reversed(), activity.loadOrderInfo(0)!!.addresses.map { it.street + it.house })
    }

    @Test
    fun j28_dislikesWithReasonsBanAndComment() {
        val f = completedOrder()
        click(f, R.id.bDislike)
        // Robolectric records the activity instead of starting it, so the test builds the dialog
        // itself from the recorded intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ExternalDialogsActivity::class.java.name, started.intent.component!!.className)
        val dialog = Robolectric.buildActivity(ExternalDialogsActivity::class.java, started.intent).setup().get()
        val reasons = dialog.findViewById<RecyclerView>(R.id.rvDriverFails)!!
        assertEquals(View.VISIBLE, reasons.visibility)
        // The list is measured at 1000 px wide and laid out, so its reason rows become children
        // that can be read and clicked.
        reasons.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST))
        reasons.layout(0, 0, 1000, reasons.measuredHeight)
        assertEquals("Опоздал", (reasons.getChildAt(0) as TextView).text.toString())
        reasons.getChildAt(0).performClick()
        dialog.findViewById<View>(R.id.cbBanDriver)!!.performClick()
        dialog.findViewById<TextView>(R.id.etFeedback)!!.text = "Опоздал на десять минут"
        dialog.findViewById<View>(R.id.bSendFeedback)!!.performClick()
        // Sending asks for confirmation in an AlertDialog, and the test presses its positive
        // button.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { dialog.isFinishing }
        val o = server.state.orders.all.single()
        // The server got negative feedback, the first reason as bad_options 1, the comment, and
        // ban_driver 1.
        assertEquals("negative", o.feedback!!["feedback"].asString)
        assertEquals("1", o.feedback!!["bad_options"].asString)
        assertEquals("Опоздал на десять минут", o.feedback!!["text"].asString)
        assertEquals("1", o.feedback!!["ban_driver"].asString)
        // Feeding the dialog's result back to the activity is what returns the app to the first
        // new-order screen.
        shadowOf(activity).receiveResult(started.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        waitUntil { mainFragment() is FragmentNewOrderFirst }
        // The shown order now holds -1, the dislike value.
        assertEquals(-1, f.orderShown!!.feedback.feedback)
    }

    @Test
    fun j29_receiptWithQrSavedAndShared() {
        val f = completedOrder()
        assertTrue(visible(f, R.id.btnReceipts))
        click(f, R.id.btnReceipts)
        waitUntil { visible(f, R.id.vpReceipts) }
        val pager = f.requireView().findViewById<ViewPager2>(R.id.vpReceipts)!!
        assertEquals(1, pager.adapter!!.itemCount)
        // 100 ms on the looper's clock lets the pager bind its page.
        looper.idleFor(Duration.ofMillis(100))
        // ViewPager2's first child is its inner RecyclerView, which holds the page's view holder.
        val page = ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0) as ReceiptsAdapter.ViewHolder).binding
        assertNotNull(page.ivQRCode.drawable)
        assertEquals("КАССОВЫЙ ЧЕК. ПРИХОД", page.tvReceiptType.text.toString())
        click(f, R.id.bSaveReceipt)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Image saved successfully" }
        // The last MediaStore insert is the saved receipt image.
        val saved = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertTrue(saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("RCPT_\\d+\\.png")))
        click(f, R.id.bSendReceipt)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        assertNotNull(share.extras!!.get(Intent.EXTRA_STREAM))
        // an empty receipt list still shows the buttons: saving then makes nothing, and nothing fails
        click(f, R.id.bCloseReceipts)
        // The receipt is cleared under server.state's lock, like the other changes the tests make
        // to server orders.
        synchronized(server.state) { server.state.orders.all.single().receipt = null }
        var failed: Throwable? = null
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // An uncaught exception on any thread is recorded here instead of ending the run, and is
        // asserted null below; finally puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failed = e }
        try {
            click(f, R.id.btnReceipts)
            // The receipt screen and its save button still open when there is no receipt.
            waitUntil { visible(f, R.id.bSaveReceipt) }
            click(f, R.id.bSaveReceipt)
            settle(500)
        } finally { Thread.setDefaultUncaughtExceptionHandler(handler) }
        assertNull(failed)
    }

    @Test
    fun j35_pushTokenNotificationReportAndTap() {
        val f = placeOrder(inHours = 2)
        val svc = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        // A new token is stored in preferences and sent to the server for this user.
        svc.onNewToken("tok-35")
        assertEquals("tok-35", activity.sPref.getString("firebase_token", null))
        waitUntil { server.state.login.users[phone]!!.pushToken == "tok-35" }

        val o = server.state.orders.all.single()
        synchronized(server.state) { o.cancelled = System.currentTimeMillis() }   // the dispatcher cancels it
        // The block also waits for the app's reaction inside the capture, so the report the server
        // prints is caught too.
        val log = serverLog {
            push("orderId" to "${o.id}", "notificationType" to "1", "title" to "Такси", "body" to "Заказ отменён")
            waitUntil { activity.activeOrders.isEmpty() }   // MainActivity refreshed on the broadcast
        }
        // The app reports the push it received back to the server, with the order id and the type.
        assertTrue(log.contains("push report: order ${o.id} type 1"))
        // The notification id is the order id.
        val n = notifications().getNotification(o.id.toInt())!!
        assertEquals("Такси", n.extras.getCharSequence("android.title").toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // onNewIntent is protected, so it is called by reflection with the notification's intent.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, tap))
        // A new FragmentOrder has to open for the order, not the one placeOrder left on screen.
        waitUntil { orderFragment()?.let { it !== f && it.isResumed } == true }
        assertEquals(o.id, orderFragment()!!.orderShown!!.id)
        assertEquals("Заказ отменён", text(orderFragment()!!, R.id.statusStr))
    }

    @Test
    fun j35_tapWithTheAppClosedOpensTheOrderOnceTheCitiesHaveLoaded() {
        placeOrder(inHours = 2)
        val o = server.state.orders.all.single()
        // orderId is passed as a string extra, the form push data carries it in.
        relaunch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("orderId", "${o.id}"))
        waitUntil { orderFragment()?.isResumed == true }
        assertEquals(o.id, orderFragment()!!.orderShown!!.id)
    }

    @Test
    fun j36_carArrivedDialogWithWaitingAndSound() {
        launchToNewOrder()
        // free_waiting_end is in seconds since the epoch, 300 s from now.
        val end = System.currentTimeMillis() / 1000 + 300
        push("orderId" to "12", "notificationType" to "2", "free_waiting_end" to "$end", "waiting_tariff" to "8")
        // The notification takes its id from the push's orderId, 12.
        assertNotNull(notifications().getNotification(12))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The car-arrived dialog is started with Type 1; the ride-finished push in
        // harmlessMistakes starts it with Type 2.
        assertEquals(1, started.getIntExtra("Type", 0))
        // Gives every data source an empty MediaInfo, so the dialog's player can be prepared and
        // started under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val dialog = Robolectric.buildActivity(ExternalDialogsActivity::class.java, started).setup().get()
        // The expected end time is formatted in the default locale and time zone.
        val hhmmss = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(end * 1000))
        assertEquals("Машина подъехала. Бесплатное ожидание до $hhmmss, далее 8 ₽/мин",
            dialog.findViewById<TextView>(R.id.tvInfo)!!.text.toString())
        // mediaPlayer is read from the dialog by reflection.
        val player = ReflectionHelpers.getField<android.media.MediaPlayer>(dialog, "mediaPlayer")
        assertTrue(player.isPlaying && player.isLooping)
        dialog.findViewById<View>(R.id.bGoingOut)!!.performClick()
        // Pressing the going-out button closes the dialog.
        assertTrue(dialog.isFinishing)
    }

    // ---------- rules and error paths ----------

    /** An order shown without a user: no refresh, only what FragmentOrder draws from it. */
    private fun show(o: Order): FragmentOrder {
        // Shows o directly with no user signed in, so no refresh replaces it.
        activity.showOrder(o, true)
        // The === check requires the fragment to show this very instance.
        waitUntil { orderFragment()?.let { it.orderShown === o && it.isResumed } == true }
        return orderFragment()!!
    }

    /**
     * The status text must carry exactly one colour span, and that span colours the timer.
     */
    private fun timerColour(f: FragmentOrder) =
        (f.requireView().findViewById<TextView>(R.id.statusStr)!!.text as Spanned).let { s ->
            s.getSpans(0, s.length, ForegroundColorSpan::class.java).single().foregroundColor
        }

    @Test
    fun lateDriverAndPaidWaitingTurnRedAndCancelTextFollowsStatus() {
        launchToNewOrder()
        // now is in the app's corrected seconds, so the expected timers don't depend on
        // timeCorrection.
        val now = System.currentTimeMillis() / 1000 + activity.timeCorrection
        val late = Order().apply {
            // Taken 90 s ago with a one-minute boarding time gives 60 - 90 = -30 s, shown as
            // -0:30; the regex allows a few seconds to pass.
            id = 1; status = 1; boarding_time = 1; driver_receive_time = now - 90; addresses = stops(0, 3)
            carInfo = CarInfo("Лада", "Веста", "А123ВС", "синий"); taxiLocation = GeoPoint(addresses[0].lat, addresses[0].lon)
        }
        val f = show(late)
        assertTrue(text(f, R.id.statusStr).matches(Regex("Водитель в пути: -0:3\\d")))
        assertEquals(Color.RED, timerColour(f))
        assertEquals("Лада Веста", text(f, R.id.carInfoStr))
        assertTrue(overlays().any { it is Marker })
        click(f, R.id.cancelBtn)
        assertEquals(activity.getString(R.string.cancel_order_taken), text(f, R.id.tvCancelOrderTitle))
        click(f, R.id.bCancelNo)
        assertTrue(!visible(f, R.id.cvCancelOrder))

        // Waiting for 420 s with 5 free minutes gives 420 - 300 = 120 s of paid waiting, shown as
        // 2:00.
        val waiting = Order().apply { id = 2; status = 2; free_waiting = 5; boarding_time2 = now - 420; addresses = stops(1) }
        val g = show(waiting)
        assertTrue(text(g, R.id.statusStr).startsWith("Водитель ждёт: 2:0"))
        assertEquals(Color.RED, timerColour(g))
        // Repeat is not offered while the driver is waiting.
        assertTrue(!visible(g, R.id.repeatBtn))
        click(g, R.id.cancelBtn)
        // The cancel title follows the status: taken and waiting orders each get their own text.
        assertEquals(activity.getString(R.string.cancel_order_waiting), text(g, R.id.tvCancelOrderTitle))
    }

    @Test
    fun harmlessMistakes_lateFeedbackAndIncompletePushes() {
        launchToNewOrder()
        val old = Order().apply {
            // Created 8 days ago, long enough that feedback is refused.
            id = 3; status = 4; create_time = System.currentTimeMillis() / 1000 - 8 * 24 * 3600; addresses = stops(2, 4)
        }
        val f = show(old)
        assertTrue(visible(f, R.id.repeatBackwardsBtn) && !visible(f, R.id.cancelBtn))
        click(f, R.id.bLike)
        assertEquals(activity.getString(R.string.too_late_to_feedback), ShadowToast.getTextOfLatestToast())
        // No feedback dialog was started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        push("notificationType" to "1", "title" to "Такси")                // no orderId: dropped
        push("orderId" to "77", "notificationType" to "2")                 // car arrived without the waiting data
        // Only the push for order 77 posted a notification.
        assertEquals(1, notifications().allNotifications.size)
        assertNotNull(notifications().getNotification(77))
        // Without the waiting data, the car-arrived dialog is not started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // ride finished for an order id that is not a number: the dialog still starts, and closes with no taxi info
        push("orderId" to "web-5", "notificationType" to "3", "total" to "250")
        val finished = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(2, finished.getIntExtra("Type", 0))
        // With the stored taxi info removed, the dialog finishes right after setup.
        activity.sPref.edit().remove("taxi_info").commit()
        assertTrue(Robolectric.buildActivity(ExternalDialogsActivity::class.java, finished).setup().get().isFinishing)
    }

    @Test
    fun cancellingAFinishedRideShowsTheServersRefusal() {
        val f = placeOrder { f ->
            // the screen still shows the new order while the ride has already finished on the stand-in
            val o = server.state.orders.all.single()
            // Spins until 1250 ms after the order's creation time on the server, four of the
            // server's 300 ms steps plus a 50 ms margin.
            while (System.currentTimeMillis() < o.created + 4 * 300 + 50) Thread.sleep(10)
            click(f, R.id.cancelBtn)
            // The cancel is sent while placeOrder still holds the server's lock, so the server
            // answers it only after the lock is released.
            click(f, R.id.bCancelYes)
        }
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Заказ уже нельзя отменить", ShadowToast.getTextOfLatestToast())
        // The server recorded no cancel, and the app keeps the order's status.
        assertNull(server.state.orders.all.single().cancelled)
        assertTrue(f.orderShown!!.status != 5)
    }

    @Test
    fun likeDialogKeepsOnlyTheCommentAndKnownReasonsArePreselected() {
        launchToNewOrder()
        // Builds the feedback dialog from the contract's intent; feedback is 1 for a like and -1
        // for a dislike, and the order carries the given stored reasons and ban flag.
        fun dialog(feedback: Int, ban: Boolean, fails: IntArray) = Robolectric.buildActivity(ExternalDialogsActivity::class.java,
            LeaveFeedbackActivityContract().createIntent(activity, LeaveFeedbackData(Order().apply {
                id = 9; this.feedback = Order.FeedbackInfo(0, "", ArrayList(fails.toList()), ban)
            }, false, feedback))).setup().get()
        val like = dialog(1, false, intArrayOf())
        // A like with no ban set hides the reasons list and the ban box but keeps the comment
        // field.
        assertEquals(View.GONE, like.findViewById<View>(R.id.rvDriverFails)!!.visibility)
        assertEquals(View.GONE, like.findViewById<View>(R.id.cbBanDriver)!!.visibility)
        assertEquals(View.VISIBLE, like.findViewById<View>(R.id.tilFeedback)!!.visibility)
        // The ban box shows when the order already has the ban set.
        assertEquals(View.VISIBLE, dialog(1, true, intArrayOf()).findViewById<View>(R.id.cbBanDriver)!!.visibility)
        val dislike = dialog(-1, false, intArrayOf(2, 99, 2))
        val adapter = dislike.findViewById<RecyclerView>(R.id.rvDriverFails)!!.adapter as DriverFailsAdapter
        // Stored reasons 2, 99, 2 preselect only 2: the duplicate is dropped, and so is 99, which
        // has no row.
        assertEquals(listOf(2), adapter.selected)
        // A cancelled dialog parses to null even when its intent carries feedback.
        assertNull(LeaveFeedbackActivityContract().parseResult(Activity.RESULT_CANCELED, Intent().putExtra("feedback", 1)))
    }

    @Test
    fun receiptBeforeAndroidQAsksForStorageThenGoesThroughTheFileProvider() {
        launchToNewOrder()
        val f = show(Order().apply { id = 4; status = 4; create_time = System.currentTimeMillis() / 1000; addresses = stops(5) })
        val bmp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        // Without the storage permission, the first call asks for it with this request code and
        // returns null.
        assertNull(f.saveImageBeforeQ(bmp, WRITE_EXTERNAL_RECEIPT_SAVE))
        assertEquals(WRITE_EXTERNAL_RECEIPT_SAVE, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // as on a device: the public Pictures folder lies in the external storage root
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        // Once the permission is granted, the second call saves the image and returns a content
        // uri.
        val uri = f.saveImageBeforeQ(bmp, WRITE_EXTERNAL_RECEIPT_SAVE)!!
        // The uri is under the app's FileProvider authority.
        assertEquals("ru.selrenia.s281140.taxiliusi.provider", uri.authority)
        assertTrue(uri.lastPathSegment!!.matches(Regex("RCPT_\\d+\\.png")))
    }

    @Test
    fun timesAndDatesAsShown() {
        // Seconds become m:ss, with a minus sign when negative: 125 gives 2:05 and -90 gives
        // -1:30.
        assertEquals(listOf("-0:30", "-1:30", "2:05", "0:00"), listOf(-30L, -90L, 125L, 0L).map { Order.formatTime(it) })
        // The dashed year-first form with a time becomes the dotted day-first form; a string
        // already in dotted form comes back unchanged.
        assertEquals("01.05.2024 12:34:56", Order.reformatDateTime("2024-05-01 12:34:56"))
        assertEquals("01.05.2024", Order.reformatDateTime("01.05.2024"))
        fun receiptDate(d: String) = ReceiptInfo(1, 0f, 0f, "", "", "", "", d, "", "", "", "", "", "", "", "").dateForDisplay
        // A compact receipt date becomes day.month.year hours:minutes; one without the T and time
        // part gives all zeros.
        assertEquals("01.05.2024 12:34", receiptDate("20240501T1234"))
        assertEquals("00.00.0000 00:00", receiptDate("20240501"))
    }
}
