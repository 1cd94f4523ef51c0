package ru.selrenia.s281140.taxiliusi

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.server.Card
import standin.server.Session
import standin.server.User
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.floor

/** Issue 6, J14-J24: the second new-order screen, its price, payment, cards, options, placing and editing. */
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest : AppTest() {
    private val phone = "+79001112233"

    /** Like waitUntil, but also moves the looper's clock, so posted delays run. */
    private fun until(timeoutMillis: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out on ${mainFragment()} / ${sheetFragment()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun <T : View> v(id: Int): T = mainFragment()!!.requireView().findViewById<T>(id)!!
    private fun <T : View> sheet(id: Int): T = sheetFragment()!!.requireView().findViewById<T>(id)!!
    private fun <F : Fragment> on(type: Class<F>): F {
        until { mainFragment()?.isResumed == true && type.isInstance(mainFragment()) }
        // the second screen slides its sheet up once it has measured it
        if (type == FragmentNewOrderSecond::class.java) {
            until { v<View>(R.id.bottomSheetBackground).measuredHeight > 0 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        }
        return type.cast(mainFragment())!!
    }
    private fun draft() = activity.loadOrderInfo(0)!!
    private fun price() = v<TextView>(R.id.tvRidePrice).text.toString()
    private fun rows() = v<RecyclerView>(R.id.rvAddressesList)
    private fun row(i: Int): NewOrderAddressesAdapter.ViewHolder {
        until { rows().findViewHolderForAdapterPosition(i) != null }
        return rows().findViewHolderForAdapterPosition(i) as NewOrderAddressesAdapter.ViewHolder
    }
    private fun payments() = v<RecyclerView>(R.id.rvPaymentTypes)
    private fun payment(i: Int): PaymentTypesAdapter.ViewHolder {
        until { payments().findViewHolderForAdapterPosition(i) != null || payments().scrollToPosition(i) != Unit }
        return payments().findViewHolderForAdapterPosition(i) as PaymentTypesAdapter.ViewHolder
    }
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }
    private inline fun <reified T : View> find(view: View): T? = find(view, T::class.java)

    /** The first screen takes its pickup from where the device is. */
    private fun firstScreenReady() {
        on(FragmentNewOrderFirst::class.java)
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { longitude = 61.3185; latitude = 56.8102; accuracy = 5f; time = System.currentTimeMillis() })
        until { (activity.loadOrderInfo(0)?.addresses?.firstOrNull()?.lon ?: 0.0) != 0.0 }
    }

    private fun pick(text: String) {
        on(FragmentGetAddress::class.java)
        until { v<View>(R.id.bChoose).visibility == View.VISIBLE }
        // emptied first: typing over a coordinates pickup keeps only the typed characters
        v<EditText>(R.id.etAddress).apply { requestFocus(); setText(""); setText(text) }
        v<View>(R.id.bChoose).performClick()
    }

    /** From the start to the second screen with a priced route: the map's pickup, then [dest]. */
    private fun toSecond(pickup: String? = null): FragmentNewOrderSecond {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launchToNewOrder()
        firstScreenReady()
        v<View>(R.id.bNewDestination).performClick()
        pick("ул. Мира, 15")
        val f = on(FragmentNewOrderSecond::class.java)
        until { price().endsWith("₽") }
        // the map's pickup is coordinates only; a typed one is placed on the route
        if (pickup != null) {
            row(0).view.tvAddress.performClick()
            pick(pickup)
            on(FragmentNewOrderSecond::class.java)
            until { price().endsWith("₽") && !price().startsWith(activity.getString(R.string.from)) }
        }
        return f
    }

    /** Fills the login form in the sheet with the code the stand-in sent (read from its state). */
    private fun logIn() {
        until { (sheetFragment() as? FragmentLogin)?.loginSessionInfo != null }
        sheet<EditText>(R.id.etPhone).setText(phone)
        sheet<View>(R.id.bSendPhone).performClick()
        val field = server.state.login.javaClass.getDeclaredField("sessions").apply { isAccessible = true }
        var code: String? = null
        until {
            code = (field.get(server.state.login) as Map<*, *>).values.filterIsInstance<Session>().firstNotNullOfOrNull { it.code }
            code != null
        }
        sheet<EditText>(R.id.etSMSCode).setText(code)
        until { activity.userInfo != null && sheetFragment() == null }
    }

    /** An account the stand-in already holds, with bonuses and cards. */
    private fun seedUser(vararg cards: Card) {
        server.state.login.users[phone] = User(phone, "ABC123").also { it.bonuses = 40.0; it.cards += cards }
    }

    private fun toPayments() {
        v<View>(R.id.bPayment).performClick()
        on(FragmentChoosePayment::class.java)
    }

    private fun refreshAccount() {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(v<SwipeRefreshLayout>(R.id.swipeRefreshPayments)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun setEntrance(text: String) {
        row(0).view.bEntrance.performClick()
        v<TextView>(R.id.atvEntrances).text = text
        v<View>(R.id.bSaveEntrance).performClick()
    }

    /** On the options screen: the ride tomorrow at 12:30; returns that time. */
    private fun chooseTomorrow(): RideTimeInfo {
        v<View>(R.id.rbTimeSelected).performClick()
        until { find<TimePicker>(mainFragment()!!.requireView()) != null }
        val t = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        find<DatePicker>(mainFragment()!!.requireView())!!.updateDate(t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH))
        find<TimePicker>(mainFragment()!!.requireView())!!.apply { hour = 12; minute = 30 }
        return RideTimeInfo(false, t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH), 12, 30)
    }

    @Test
    fun j14EditRoute() {
        toSecond()
        val pickup = draft().addresses[0]
        // "+" on the last row adds an empty stop at the city's default point, lettered on
        row(1).view.bAddRace.performClick()
        assertEquals(3, draft().addresses.size)
        assertEquals(CheckAddressResultCode.EMPTY, draft().addresses[2].precision)
        val letter = RaceLetterView::class.java.getDeclaredField("letter").apply { isAccessible = true }
        until { letter.get(row(2).view.raceLetterView) == "В" && row(1).view.bAddRace.visibility == View.GONE }
        // tap the stop to choose it
        row(2).view.tvAddress.performClick()
        pick("Вокзал")
        on(FragmentNewOrderSecond::class.java)
        until { row(2).view.tvAddress.text.contains("Вокзал") }
        val stops = draft().addresses.toList()

        val helper = rows().let { rv -> (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) } }
            .filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        fun swipeDirs(i: Int) = (callback.getMovementFlags(rows(), row(i)) shr 8) and 0xff
        // touching the letter starts a drag; a drag step swaps two stops
        row(2).view.raceLetterView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1f, 1f, 0))
        assertEquals("", letter.get(row(2).view.raceLetterView))
        callback.onMove(rows(), row(1), row(2))
        callback.clearView(rows(), row(1))
        assertEquals(listOf(stops[0], stops[2], stops[1]), draft().addresses)
        // swipe left removes a stop, but never the pickup
        assertEquals(0, swipeDirs(0))
        assertEquals(ItemTouchHelper.LEFT, swipeDirs(2))
        callback.onSwiped(row(2), ItemTouchHelper.LEFT)
        assertEquals(listOf(stops[0], stops[2]), draft().addresses)
        until { rows().adapter!!.itemCount == 2 && price().endsWith("₽") }
        assertEquals(0, swipeDirs(1))

        // back to the first screen: only the pickup stays, and a new destination leads on again
        v<View>(R.id.fabBackToFirst).performClick()
        on(FragmentNewOrderFirst::class.java)
        assertEquals(listOf(pickup.getForDriver()), draft().addresses.map { it.getForDriver() })
        firstScreenReady()
        v<View>(R.id.bNewDestination).performClick()
        pick("ул. Ленина, 5")
        on(FragmentNewOrderSecond::class.java)
        assertEquals(2, draft().addresses.size)
    }

    @Test
    fun j15Entrance() {
        toSecond()
        row(0).view.bEntrance.performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.llEntrance).visibility)
        assertEquals("1", v<TextView>(R.id.atvEntrances).text.toString())
        // the dimmed background closes the panel without saving
        v<View>(R.id.vEntranceBackground).performClick()
        assertEquals(View.GONE, v<View>(R.id.llEntrance).visibility)
        assertEquals("", draft().entrance)
        setEntrance("3, код 12")
        assertEquals("3, код 12", draft().entrance)
        until { row(0).view.bEntrance.text.toString() == "3, код 12" }
    }

    @Test
    fun j17PriceAndDelta() {
        toSecond("ул. Таховская, 20")
        val o = draft()
        val base = o.fixPrice
        assertTrue(base > 0)
        assertEquals("${base.formatPrice()} ₽", price())
        val city = activity.taxiInfo!!.currentCity!!
        val step = city.deltaIncrement
        // steps up stop at the city's limits, however often the user taps
        repeat(30) { v<View>(R.id.bPlusPrice).performClick() }
        val up = floor(minOf(city.maxDeltaPercent / 100 * base, city.maxDeltaPrice) / step) * step
        assertEquals(up, o.deltaPrice, 0.01f)
        assertEquals("${(base + up).formatPrice()} ₽", price())
        v<TextView>(R.id.tvRidePrice).currentTextColor.let { assertTrue(Color.green(it) > Color.red(it)) }
        repeat(60) { v<View>(R.id.bMinusPrice).performClick() }
        val down = floor(minOf(abs(city.minDeltaPercent) / 100 * base, abs(city.minDeltaPrice)) / step) * step
        assertEquals(-down, o.deltaPrice, 0.01f)
        v<TextView>(R.id.tvRidePrice).currentTextColor.let { assertTrue(Color.red(it) > Color.green(it)) }
        // tapping the price asks again, and the new price drops the delta
        v<View>(R.id.tvRidePrice).performClick()
        until { o.deltaPrice == 0f && price() == "${base.formatPrice()} ₽" }
    }

    @Test
    fun j18Payment() {
        seedUser(Card("b1", "VISA****4242", "203012", "IVAN PETROV"), Card("b0", "MC****5555", "202001", "IVAN PETROV"))
        toSecond()
        toPayments()
        assertEquals(View.VISIBLE, v<View>(R.id.gNotAuthorized).visibility)
        assertEquals(View.GONE, v<View>(R.id.gBonuses).visibility)
        v<View>(R.id.bLogin).performClick()
        logIn()
        // cash, the account, the payment option, the card, the expired card
        until { payments().adapter?.itemCount == 5 }
        assertEquals("Личный счёт", payment(1).item.tvTitle.text.toString())
        assertTrue(payment(2).item.tvTitle.text.startsWith("Оплата переводом водителю"))
        payment(4).item.tvTitle.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.pd_payment_card_expired_extended),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()
        assertEquals(View.GONE, payment(4).item.vIndicator.visibility)
        payment(3).item.tvTitle.performClick()
        until { payment(3).item.vIndicator.visibility == View.VISIBLE }
        // bonuses: text that is no number is marked; too many are cut to the limit on Save
        val bonuses = v<EditText>(R.id.etUseBonuses)
        bonuses.setText("abc")
        assertTrue(v<com.google.android.material.textfield.TextInputLayout>(R.id.tilUseBonuses).startIconDrawable != null)
        bonuses.setText("999")
        val limit = draft().maxDiscount.let { if (it > 0) it else 40f }
        v<View>(R.id.bSave).performClick()
        on(FragmentNewOrderSecond::class.java)
        assertEquals(limit, draft().useBonuses, 0.01f)
        assertEquals("b1", draft().paymentInfo.cardInfo!!.id)
        assertEquals("VISA****4242", v<TextView>(R.id.bPayment).text.toString())
        until { price().endsWith("${draft().fixPrice.formatPrice()} ₽") && draft().fixPrice == draft().distanceInfo!!.price.toFloat() - limit }
        // the default payment comes back on a new draft
        v<View>(R.id.fabBackToFirst).performClick()
        on(FragmentNewOrderFirst::class.java)
        assertEquals("b1", draft().paymentInfo.cardInfo!!.id)
    }

    @Test
    fun j18RowsAndBonusesFollowTheAccountAndTheCity() {
        seedUser(Card("b10", "VISA****4210", "203012", "IVAN PETROV"), Card("b11", "VISA****4211", "203012", "IVAN PETROV"))
        server.state.login.users[phone]!!.bonuses = 10.0
        toSecond()
        toPayments()
        v<View>(R.id.bLogin).performClick()
        logIn()
        until { payments().adapter?.itemCount == 5 }
        // bonuses below the order's cap: no more than the balance is taken
        assertTrue(draft().maxDiscount > 20)
        v<EditText>(R.id.etUseBonuses).setText("20")
        assertTrue(v<com.google.android.material.textfield.TextInputLayout>(R.id.tilUseBonuses).startIconDrawable != null)
        v<View>(R.id.bSave).performClick()
        on(FragmentNewOrderSecond::class.java)
        assertEquals(10f, draft().useBonuses, 0.01f)
        toPayments()
        until { payments().adapter?.itemCount == 5 }
        // Ozersk takes cash and cards only: the cards follow cash; where no cash is taken, they come first
        activity.changeCurrentCity(2, true)
        refreshAccount()
        until { payments().adapter?.itemCount == 3 }
        assertTrue(payment(1).item.tvTitle.text.contains("4210"))
        // the old adapter shares the city's types, so the wait is for the one built after the change
        val before = payments().adapter
        activity.taxiInfo!!.currentCity!!.payment_types.remove(PaymentType.CASH)
        refreshAccount()
        until { payments().adapter !== before && payments().adapter?.itemCount == 2 }
        assertTrue(payment(0).item.tvTitle.text.contains("4210"))
    }

    @Test
    fun j19AddCard() {
        toSecond()
        toPayments()
        v<View>(R.id.bAddCard).performClick()
        until { sheetFragment() is FragmentBottomDialog }
        assertEquals(activity.getString(R.string.add_card_no_account), sheet<TextView>(R.id.message).text.toString())
        sheet<View>(R.id.bPositive).performClick()
        logIn()
        on(FragmentAddCard::class.java)
        val web = v<WebView>(R.id.wvAddCard)
        until { shadowOf(web).lastLoadedUrl != null }
        val page = URL(shadowOf(web).lastLoadedUrl)
        // the stand-in's card form, posted as the page would post it
        val form = (URL(page, "/card").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            outputStream.use { it.write("${page.query}&number=4111111111111111&expire=12/30&holder=Ivan+Petrov".toByteArray()) }
        }
        assertEquals(303, form.responseCode)
        shadowOf(web).webViewClient.onPageStarted(web, URL(page, form.getHeaderField("Location")).toString(), null)
        on(FragmentChoosePayment::class.java)
        // the placeholder shows (and does nothing on a tap) until the account is refreshed
        until { payments().adapter?.itemCount == 4 }
        assertEquals(activity.getString(R.string.card_adding), payment(3).item.tvTitle.text.toString())
        payment(3).item.tvTitle.performClick()
        assertNull(ShadowDialog.getLatestDialog())
        refreshAccount()
        until { activity.userInfo!!.cards.map { it.number } == listOf("VISA****1111") }
        assertEquals("12/30", payment(3).item.tvExpireDate.text.toString())
    }

    @Test
    fun j20DeleteCard() {
        seedUser(Card("b1", "VISA****4242", "203012", "IVAN PETROV"), Card("b2", "MC****5555", "203011", ""),
            Card("b3", "VISA****1881", "203010", "IVAN PETROV"))
        toSecond()
        toPayments()
        v<View>(R.id.bLogin).performClick()
        logIn()
        until { payments().adapter?.itemCount == 6 }
        // only a card with a cardholder can be deleted
        assertEquals(View.GONE, payment(4).item.ibDelete.visibility)
        payment(3).item.ibDelete.performClick()
        assertEquals(View.VISIBLE, payment(3).item.bDeleteConfirm.visibility)
        // another card's trash closes this confirmation; Cancel closes that one
        payment(5).item.ibDelete.performClick()
        until { payment(3).item.ibDelete.visibility == View.VISIBLE }
        assertEquals(View.GONE, payment(3).item.bDeleteConfirm.visibility)
        assertEquals(View.VISIBLE, payment(5).item.bDeleteConfirm.visibility)
        payment(5).item.bDeleteCancel.performClick()
        until { payment(5).item.ibDelete.visibility == View.VISIBLE }
        assertEquals(View.GONE, payment(5).item.bDeleteConfirm.visibility)
        // without the network the bottom dialog tells so
        server.stop()
        payment(3).item.ibDelete.performClick()
        payment(3).item.bDeleteConfirm.performClick()
        until { sheetFragment() is FragmentBottomDialog }
        assertTrue(sheet<TextView>(R.id.message).text.startsWith(activity.getString(R.string.delete_card_error_title)))
        activity.binding.scrim.performClick()
        server.start()
        until { sheetFragment() == null }
        payment(3).item.ibDelete.performClick()
        val row = payment(3)
        row.item.bDeleteConfirm.performClick()
        // a tap on the removed row before the next layout does nothing
        waitUntil { row.adapterPosition == RecyclerView.NO_POSITION }
        row.item.tvTitle.performClick()
        until { activity.userInfo!!.cards.map { it.id } == listOf("b2", "b3") && payments().adapter?.itemCount == 5 }
        assertEquals(listOf("b2", "b3"), server.state.login.users[phone]!!.cards.map { it.id })
        // the answer comes after the screen is left
        payment(4).item.ibDelete.performClick()
        payment(4).item.bDeleteConfirm.performClick()
        activity.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()
        until { activity.userInfo!!.cards.map { it.id } == listOf("b2") }
    }

    @Test
    fun j21RideTime() {
        toSecond()
        v<View>(R.id.bOptions).performClick()
        on(FragmentOrderOptions::class.java)
        val time = chooseTomorrow()
        assertTrue(find<DatePicker>(mainFragment()!!.requireView())!!.minDate <= System.currentTimeMillis())
        v<View>(R.id.bSave).performClick()
        on(FragmentNewOrderSecond::class.java)
        assertEquals(time, draft().rideTime)
        assertEquals(activity.getString(R.string.button_order_later, time.toString()), v<TextView>(R.id.bOrder).text.toString())
        // "now" drops the chosen time
        v<View>(R.id.bOptions).performClick()
        on(FragmentOrderOptions::class.java)
        v<View>(R.id.rbTimeNow).performClick()
        v<View>(R.id.bSave).performClick()
        on(FragmentNewOrderSecond::class.java)
        assertTrue(draft().rideTime.isNow)
        assertEquals(activity.getString(R.string.button_order), v<TextView>(R.id.bOrder).text.toString())
        // turning the device on the options screen starts the app over
        v<View>(R.id.bOptions).performClick()
        on(FragmentOrderOptions::class.java)
        controller!!.recreate()
        on(FragmentNewOrderFirst::class.java)
    }

    @Test
    fun j22OptionsAndComment() {
        toSecond()
        val base = draft().fixPrice
        // the price asked again as the options open: its answer finds the screen left, and it is asked once more on return
        synchronized(server.state) {
            v<View>(R.id.tvRidePrice).performClick()
            v<View>(R.id.bOptions).performClick()
            on(FragmentOrderOptions::class.java)
        }
        settle(500)
        val rv = v<RecyclerView>(R.id.rvOptions)
        until { rv.findViewHolderForAdapterPosition(1) != null }
        assertEquals(3, rv.adapter!!.itemCount)
        val seat = rv.findViewHolderForAdapterPosition(0) as OrderOptionsAdapter.ViewHolder
        assertTrue(seat.view.tvValue.text.startsWith("+50"))
        seat.view.cbOption.performClick()
        (rv.findViewHolderForAdapterPosition(1) as OrderOptionsAdapter.ViewHolder).view.cbOption.apply { performClick(); performClick() }
        v<EditText>(R.id.etComment).setText("Позвоните у подъезда")
        v<View>(R.id.bSave).performClick()
        on(FragmentNewOrderSecond::class.java)
        assertEquals(listOf(1L), draft().car_options.map { it.extern_id })
        assertEquals("Позвоните у подъезда", draft().comment)
        until { price().endsWith(" ${(base + 50).formatPrice()} ₽") }
    }

    @Test
    fun j23PlaceOrderAfterLogin() {
        toSecond()
        setEntrance("2")
        // a stop left empty is not sent
        row(1).view.bAddRace.performClick()
        v<View>(R.id.bOrder).performClick()
        until { sheetFragment() is FragmentLogin }
        logIn()
        on(FragmentOrder::class.java)
        val placed = server.state.orders.all.single()
        assertEquals(listOf(placed.id), activity.activeOrders.map { it.id })
        assertEquals(0, activity.activeOrders[0].status)
        assertEquals(listOf("ул. Мира, 15"), placed.stops.drop(1).map { it.text })
        assertEquals("2", placed.entrance)
        assertNull(activity.loadOrderInfo(0))
    }

    @Test
    fun j23LeavingWhileTheOrderIsPlacedStillOpensIt() {
        toSecond()
        toPayments()
        v<View>(R.id.bLogin).performClick()
        logIn()
        v<View>(R.id.bSave).performClick()
        on(FragmentNewOrderSecond::class.java)
        // back to the first screen before the order is placed: the placed order still opens
        synchronized(server.state) {
            v<View>(R.id.bOrder).performClick()
            activity.onBackPressed()
            on(FragmentNewOrderFirst::class.java)
        }
        on(FragmentOrder::class.java)
        assertEquals(listOf(server.state.orders.all.single().id), activity.activeOrders.map { it.id })
    }

    @Test
    fun j24SaveChangesToPlacedOrder() {
        toSecond()
        v<View>(R.id.bOptions).performClick()
        on(FragmentOrderOptions::class.java)
        chooseTomorrow()
        v<View>(R.id.bSave).performClick()
        on(FragmentNewOrderSecond::class.java)
        v<View>(R.id.bOrder).performClick()
        until { sheetFragment() is FragmentLogin }
        logIn()
        on(FragmentOrder::class.java)
        val placed = server.state.orders.all.single()
        assertEquals(7, activity.activeOrders.single().status)
        // a tap on the route of the order that no car has taken opens it for editing
        // (active orders refreshed from the server, as new objects without a price, also while its price is asked)
        fun refreshed() = activity.newActiveOrders(activity.activeOrders.map { Gson().fromJson(Gson().toJson(it), Order::class.java).apply { distanceInfo = null } })
        refreshed()
        synchronized(server.state) {
            v<View>(R.id.llAddressesLayout).performClick()
            assertEquals(placed.id, on(FragmentNewOrderSecond::class.java).currentOrderId)
            refreshed()
        }
        until { price().endsWith("₽") }
        setEntrance("4")
        v<View>(R.id.bOrder).performClick()
        assertEquals(activity.getString(R.string.saving_order), v<TextView>(R.id.tvProgressInfo).text.toString())
        until { placed.entrance == "4" && v<View>(R.id.gProgress).visibility == View.GONE }
        assertFalse(placed.stops.isEmpty())
    }
}
