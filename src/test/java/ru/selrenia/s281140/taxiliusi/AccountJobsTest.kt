/*
 * Drives MainActivity's account flows under Robolectric against the server AppTest starts: the
 * main menu, sign-in by SMS code, sign-out, the welcome offer, promo codes, sharing and the
 * captcha. The tests never read login codes from the UI. captureLog copies System.out into a
 * buffer before each test, and codes() pulls out every four-digit code the server printed, in
 * print order. The helpers build on each other: openMenu and menu move through the menu,
 * requestCode and logIn walk the login sheet, and later() advances the main looper's clock past
 * the app's posted delays. AppTest's waitUntil only idles that looper until a condition holds.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.server.User
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration

/**
 * The ru qualifier loads the app's Russian resources, and every text these tests assert is written
 * in Russian.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class AccountJobsTest : AppTest() {
    private val phone = "+79001234567"

    // The stand-in prints the code an SMS would carry to its log (stdout); the test reads it there.
    private val log = ByteArrayOutputStream()
    /**
     * The original stream is kept so every byte still reaches the console and so restoreLog can
     * put it back after the test.
     */
    private val out = System.out

    /**
     * The PrintStream is built with autoflush, so a printed line reaches write as soon as println
     * returns.
     */
    @Before
    fun captureLog() = System.setOut(PrintStream(object : OutputStream() {
        // Each byte goes to the console first and then into the buffer under its lock, because
        // server threads print while the test thread reads the buffer through codes().
        override fun write(c: Int) { out.write(c); synchronized(log) { log.write(c) } }
    }, true))

    @After
    fun restoreLog() = System.setOut(out)

    /**
     * Returns every code printed so far, oldest first, so after two requests last() is the second
     * one. The lock keeps a line that is still being written out of the read.
     */
    private fun codes() = synchronized(log) { Regex("login code (\\d{4})").findAll(log.toString()).map { it.groupValues[1] }.toList() }

    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due, whereas idle()
     * in waitUntil runs only work that is already due. So the menu's 300 ms delay passes without
     * real waiting.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The !! fails the test at once with a NullPointerException when the id is not in the
     * activity's current layout.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun menuRows(): List<TextView> {
        val rv = view<RecyclerView>(R.id.rvMainMenu)
        // Measuring with spec 0 (unspecified) and laying out at 1000 x 4000 makes RecyclerView
        // create its rows as children; with no layout pass, childCount stays 0.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) as TextView }
    }

    private fun openMenu() {
        // The menu button is clicked only while the menu is hidden, so calling this with the menu
        // already open does not click it again.
        if (activity.binding.menuContainer.visibility != View.VISIBLE) activity.binding.bMenu.performClick()
        waitUntil { activity.binding.menuContainer.visibility == View.VISIBLE }
    }

    /** Opens the menu and picks an item; the menu opens its target 300 ms after closing. */
    private fun menu(item: String) {
        openMenu()
        // first throws NoSuchElementException when no row has exactly that text, which fails the
        // test.
        menuRows().first { it.text == item }.performClick()
        later(300)
    }

    /** Asks for a code from the login sheet and waits for the code field. */
    private fun requestCode() {
        // Waits for the phone step of the login sheet, so nothing is typed into a sheet that is
        // still opening or already on the code step.
        waitUntil { sheetFragment() is FragmentLogin && view<View>(R.id.bSendPhone).isShown }
        view<TextView>(R.id.etPhone).text = phone
        view<View>(R.id.bSendPhone).performClick()
        // The code field showing means the server has answered, and it has printed the code to the
        // log by then.
        waitUntil { view<View>(R.id.etSMSCode).isShown }
    }

    /**
     * No button is pressed after the text is set; the tests wait for the sheet to react to the
     * typed code alone.
     */
    private fun typeCode(code: String) { view<TextView>(R.id.etSMSCode).text = code }

    /** Another first digit, so no change of its last digit can give the right code. */
    private fun wrong(code: String) = "${code[0].digitToInt() % 9 + 1}${code.drop(1)}"

    private fun logIn() {
        requestCode()
        // The newest code is used, because earlier requests in the same test leave older codes in
        // the log.
        typeCode(codes().last())
        // Sign-in counts as done only when the user is set and the sheet has closed.
        waitUntil { activity.userInfo != null && sheetFragment() == null }
    }

    private fun loggedInToNewOrder() {
        launchToNewOrder()
        openMenu()
        // bLogin sits in the open menu; later(300) lets the menu's delayed opening of the login
        // sheet run.
        view<View>(R.id.bLogin).performClick()
        later(300)
        logIn()
    }

    @Test
    fun mainMenuListsItemsAndTheAccount() {
        // The account is seeded on the server before launch, so sign-in finds this user with 21
        // bonuses and a balance of 250 instead of creating a new one.
        server.state.login.users[phone] = User(phone, "ABC123").apply { bonuses = 21.0; balance = 250.0 }
        launchToNewOrder()
        openMenu()
        // The exact rows, in order, that a signed-out user sees.
        assertEquals(listOf("Мои заказы", "Тарифы", "Правила", "О программе", "Поделиться", "Акции", "Водителям"), menuRows().map { it.text.toString() })
        assertEquals("+7 (343) 200-10-10", text(R.id.tvTaxiPhone))
        view<View>(R.id.bLogin).performClick()
        later(300)
        logIn()
        openMenu()
        // The account comes from get_accounting after sign-in.
        waitUntil { view<View>(R.id.tvAccount).visibility == View.VISIBLE }
        assertEquals(phone, text(R.id.tvAccountInfo))
        // Under Russian plural rules 21 takes the singular noun form, so this line also checks the
        // plural resource.
        assertEquals("21 бонус", text(R.id.tvBonuses))
        assertTrue(text(R.id.tvAccount).startsWith("На счёте: 250"))
        // The promo-code row appears only after sign-in; logOutFromTheMenu checks that it goes
        // away again.
        assertTrue(menuRows().any { it.text == "Ввести промокод" })
        // A city page from the menu.
        menu("Акции")
        waitUntil { mainFragment() is FragmentCustomPage }
    }

    @Test
    fun logInByPhoneWithTheSmsCode() {
        launchToNewOrder()
        openMenu()
        view<View>(R.id.bLogin).performClick()
        later(300)
        requestCode()
        assertTrue(text(R.id.tvCodeSent).contains("1 мин"))
        // A wrong code differs from the real one in its first digit: 4821 becomes 5821, and 9xyz
        // becomes 1xyz, since 9 % 9 + 1 is 1.
        typeCode(wrong(codes().last()))
        waitUntil { view<TextInputLayout>(R.id.tilSMSCode).error != null }
        assertEquals("Неверный код", view<TextInputLayout>(R.id.tilSMSCode).error.toString())
        // A wrong code must not sign the user in.
        assertNull(activity.userInfo)
        typeCode(codes().last())
        waitUntil { activity.userInfo != null }
        assertEquals(phone, activity.userInfo!!.phone)
        // A user created by this sign-in is expected to start with 100 bonuses, the same number
        // the welcome offer shows.
        assertEquals(100f, activity.userInfo!!.bonuses)
        // After sign-in the phone is kept in preferences under last_phone.
        assertEquals(phone, activity.sPref.getString("last_phone", null))
    }

    /**
     * Looks inside the bottom-sheet fragment's own view, because some ids, such as bLogout, exist
     * both there and in the menu.
     */
    private fun <T : View> sheetView(id: Int): T = sheetFragment()!!.requireView().findViewById<T>(id)!!

    @Test
    fun logOutFromTheMenu() {
        loggedInToNewOrder()
        openMenu()
        view<View>(R.id.bLogout).performClick()
        later(300)
        waitUntil { sheetFragment() is FragmentLogoutRequest }
        sheetView<View>(R.id.bLogout).performClick()
        // Logout takes effect on the click itself, with no wait, and the stored user is dropped
        // from preferences as well.
        assertNull(activity.userInfo)
        assertNull(activity.sPref.getString(USER_INFO, null))
        openMenu()
        assertEquals(View.VISIBLE, view<View>(R.id.bLogin).visibility)
        assertFalse(menuRows().any { it.text == "Ввести промокод" })
    }

    @Test
    fun welcomeOfferAMinuteAfterStartLeadsToSignIn() {
        launchToNewOrder()
        // 61 s on the looper's clock is one second past the minute after start, when the offer is
        // due.
        later(61000)
        waitUntil { sheetFragment() is FragmentWelcomeBonuses }
        assertTrue(sheetView<TextView>(R.id.tvText).text.contains("100"))
        sheetView<View>(R.id.bRegister).performClick()
        logIn()
        // After signing in from the offer, the user stays on the first new-order screen.
        assertTrue(mainFragment() is FragmentNewOrderFirst)
    }

    @Test
    fun promoCodeFromTheMenu() {
        loggedInToNewOrder()
        menu("Ввести промокод")
        // The sheet must be resumed, not just attached, before its views are used.
        waitUntil { sheetFragment() is FragmentAddPromo && sheetFragment()!!.isResumed }
        val error = { sheetView<TextInputLayout>(R.id.tilCode).error?.toString() }
        fun send(code: String) {
            sheetView<TextView>(R.id.etCode).text = code
            sheetView<View>(R.id.bSend).performClick()
        }
        send("  ")
        // A blank code is not sent: no progress bar shows and no error appears.
        assertTrue(sheetView<View>(R.id.pbPromo).visibility != View.VISIBLE && error() == null)
        send("NOSUCH")
        waitUntil { error() != null }
        assertEquals("Промокод не найден", error())
        send("ZARECH50")
        waitUntil { sheetView<View>(R.id.tvSuccess).visibility == View.VISIBLE }
        // The 50 from the code added to the 100 a new user starts with gives the 150 shown.
        assertEquals("Начислено бонусов: 50. Всего бонусов: 150", sheetView<TextView>(R.id.tvSuccess).text.toString())
        assertNull(error())
        // The new total also reaches the activity's user, some time after the sheet shows it.
        waitUntil { activity.userInfo!!.bonuses == 150f }
        // Sending the same code a second time is refused.
        send("ZARECH50")
        waitUntil { error() != null }
        assertEquals("Промокод уже использован", error())
    }

    @Test
    fun shareSendsTheReferralLink() {
        loggedInToNewOrder()
        menu("Поделиться")
        waitUntil { sheetFragment() is FragmentShareDialog && sheetFragment()!!.isResumed }
        // The expected link is built from the app's host and the refCode the server gave this
        // user.
        val link = "$host/?referrer=${server.state.login.users[phone]!!.refCode}"
        assertEquals(link, sheetView<TextView>(R.id.tvLink).text.toString())
        assertTrue(sheetView<TextView>(R.id.tvDescription).text.contains("50 "))
        sheetView<View>(R.id.bShare).performClick()
        // The share button starts a chooser, and its EXTRA_INTENT carries the send intent with the
        // message text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Езжу с такси Ромашка"))
        // The message ends with the link on a line of its own.
        assertTrue(text.endsWith("\n$link"))
    }

    @Test
    fun promoAnsweredWithAStaleLoginLogsOut() {
        loggedInToNewOrder()
        // Clearing the user's keys on the server makes the key the app holds unknown there; the
        // test expects the promo answer to sign the app out.
        server.state.login.users[phone]!!.keys.clear()
        menu("Ввести промокод")
        waitUntil { sheetFragment() is FragmentAddPromo && sheetFragment()!!.isResumed }
        sheetView<TextView>(R.id.etCode).text = "ZARECH50"
        sheetView<View>(R.id.bSend).performClick()
        waitUntil { activity.userInfo == null }
        // The stored user is removed from preferences too.
        assertNull(activity.sPref.getString(USER_INFO, null))
    }

    @Test
    fun newOrderMenuItemOnlyAwayFromTheFirstScreen() {
        launchToNewOrder()
        // Calling later(100) inside the condition keeps moving the looper's clock until the draft
        // order under id 0 exists.
        waitUntil { later(100); activity.loadOrderInfo(0L) != null }
        openMenu()
        // The new-order item is not offered while the first new-order screen itself is showing.
        assertFalse(menuRows().any { it.text == "Новый заказ" })
        // An active order makes another screen the root; the item then opens the draft.
        activity.newActiveOrders(arrayListOf(Order().apply { id = 5 }))
        // Once there is an active order, the item is added at the top of the menu.
        assertEquals("Новый заказ", menuRows().first().text.toString())
        // The draft holds the pickup alone: the first screen opens anew; with two stops, the second.
        val first = mainFragment()
        menu("Новый заказ")
        // The !== first check requires a fresh first-screen fragment, not the one already shown.
        waitUntil { mainFragment() is FragmentNewOrderFirst && mainFragment() !== first }
        // Adding a second stop to the draft makes the same item open the second screen instead.
        activity.loadOrderInfo(0L)!!.addresses.add(AddressInfo("", "Заречный", "ул. Мира", "5", "", "", 61.33, 56.81, CheckAddressResultCode.OK, 0, ""))
        menu("Новый заказ")
        waitUntil { mainFragment() is FragmentNewOrderSecond }
    }

    @Test
    fun signInFromHistoryAndAddCardGoesOnByOrigin() {
        launchToNewOrder()
        menu("Мои заказы")
        waitUntil { mainFragment() is FragmentOrders && view<View>(R.id.bConfirm).isShown }
        // bConfirm on the signed-out order history opens the login sheet, which the test then
        // closes.
        view<View>(R.id.bConfirm).performClick()
        waitUntil { sheetFragment() is FragmentLogin }
        activity.closeMainBottomSheet()
        // Opens the payment screen for the draft, id 0, directly.
        activity.showOrderChoosePayment(0L)
        waitUntil { mainFragment() is FragmentChoosePayment }
        view<View>(R.id.bAddCard).performClick()
        waitUntil { sheetFragment() is FragmentBottomDialog }
        // Confirming the dialog opens login; after sign-in the app goes on to adding a card, the
        // flow that asked for the sign-in.
        sheetView<View>(R.id.bPositive).performClick()
        logIn()
        waitUntil { mainFragment() is FragmentAddCard }
        // Signed in before the minute is up: no welcome offer.
        later(61000)
        assertFalse(sheetFragment() is FragmentWelcomeBonuses)
    }

    @Test
    fun countdownEndsWithTheSessionAndShowsAgainOnResend() {
        launchToNewOrder()
        openMenu()
        view<View>(R.id.bLogin).performClick()
        later(300)
        requestCode()
        // Three wrong codes end the session; the minute running out after that leaves the error screen.
        repeat(3) { n ->
            typeCode(wrong(codes().last()).dropLast(1) + n)
            // No error is awaited after the third code, because that code ends the session and the
            // retry screen replaces the field.
            if (n < 2) waitUntil { view<TextInputLayout>(R.id.tilSMSCode).error != null }
        }
        waitUntil { view<View>(R.id.bRetry).isShown }
        // Setting timeCorrection to 61 moves the app's clock 61 s ahead, just past the code's
        // minute.
        activity.timeCorrection = 61
        later(1000)
        // The retry screen stays up even after the minute runs out.
        assertTrue(view<View>(R.id.bRetry).isShown)
        // A new code; once its minute is out, a code for another phone counts down its minute again.
        view<View>(R.id.bRetry).performClick()
        requestCode()
        // 122 is 61 s past the correction in force when the second code was requested, so that
        // code's minute is over too and the phone step returns.
        activity.timeCorrection = 122
        later(1000)
        waitUntil { view<View>(R.id.bSendPhone).isShown }
        view<TextView>(R.id.etPhone).text = "+79001234568"
        view<View>(R.id.bSendPhone).performClick()
        // The phone step hiding means the new request has been answered.
        waitUntil { !view<View>(R.id.bSendPhone).isShown }
        assertTrue(text(R.id.tvCodeSent).contains("1 мин"))
    }

    @Test
    fun sheetsClosedBeforeTheirAnswers() {
        launchToNewOrder()
        // The login sheet is closed while its session is being asked for.
        activity.showLoginDialog(LoginOrigins.MAIN_MENU)
        // Runs the pending transaction at once, so the sheet exists and starts asking for a
        // session before it is closed.
        activity.supportFragmentManager.executePendingTransactions()
        activity.closeMainBottomSheet()
        activity.supportFragmentManager.executePendingTransactions()
        // settle is used here rather than waitUntil, because nothing visible marks the late
        // session answer reaching a closed sheet.
        settle(500)
        openMenu()
        view<View>(R.id.bLogin).performClick()
        later(300)
        logIn()
        // The promo's answer still reaches the account.
        menu("Ввести промокод")
        waitUntil { sheetFragment() is FragmentAddPromo && sheetFragment()!!.isResumed }
        sheetView<TextView>(R.id.etCode).text = "ZARECH50"
        sheetView<View>(R.id.bSend).performClick()
        // The sheet is closed right after the click, before the promo answer can arrive.
        activity.closeMainBottomSheet()
        activity.supportFragmentManager.executePendingTransactions()
        waitUntil { activity.userInfo!!.bonuses == 150f }
    }

    @Test
    fun loginErrorsAndTheCaptcha() {
        launchToNewOrder()
        openMenu()
        view<View>(R.id.bLogin).performClick()
        later(300)
        waitUntil { sheetFragment() is FragmentLogin && view<View>(R.id.bSendPhone).isShown }
        // A number this short is refused with an error on the phone field.
        view<TextView>(R.id.etPhone).text = "+7123"
        view<View>(R.id.bSendPhone).performClick()
        waitUntil { view<TextInputLayout>(R.id.tilPhone).error != null }
        assertEquals("Неверный номер телефона", view<TextInputLayout>(R.id.tilPhone).error.toString())
        // Three wrong codes end the session; Retry starts a new one. The third code in an hour brings a captcha.
        repeat(3) {
            requestCode()
            repeat(3) { n ->
                typeCode(wrong(codes().last()).dropLast(1) + n)
                if (n < 2) waitUntil { view<TextInputLayout>(R.id.tilSMSCode).error != null }
            }
            waitUntil { view<View>(R.id.bRetry).isShown }
            // The session-start error says there were too many wrong codes.
            assertEquals("Слишком много неверных кодов", text(R.id.tvSessionStartError))
            view<View>(R.id.bRetry).performClick()
        }
        // None of the attempts signed the user in.
        assertNull(activity.userInfo)
        // The captcha field and the captcha image from the server must both be present before the
        // captcha is typed.
        waitUntil { view<View>(R.id.etCaptcha).isShown && view<android.widget.ImageView>(R.id.ivCaptcha).drawable != null }
        view<TextView>(R.id.etCaptcha).text = "x"
        view<View>(R.id.bSendPhone).performClick()
        waitUntil { view<TextInputLayout>(R.id.tilCaptcha).error != null }
        assertEquals("Неверный код с картинки", view<TextInputLayout>(R.id.tilCaptcha).error.toString())
    }
}
