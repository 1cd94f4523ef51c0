package ru.selrenia.s281140.taxiliusi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The default payment that a new order starts with (J18, J23) holds only while it can still be used. */
@RunWith(RobolectricTestRunner::class)
class OrderRulesTest : AppTest() {
    private val valid = CardInfo("b1", "VISA****4242", CardType.VISA, "IVAN", 2030, 12, false)
    private val expired = CardInfo("b2", "MC****5555", CardType.MC, "IVAN", 2020, 1, true)

    private fun firstPaymentAfterSaving(payment: PaymentInfo): PaymentInfo {
        activity.saveDefaultPayment(payment)
        return activity.getFirstValidPayment()
    }

    @Test
    fun defaultPaymentFallsBackToCashOnceItNoLongerHolds() {
        launchToNewOrder()
        activity.userInfo = UserInfo("+79990000000", 0f, 0f, "k", activity.devID, ArrayList(), arrayListOf(valid, expired),
            "", Currency.RUR, ArrayList())
        assertEquals("b1", firstPaymentAfterSaving(PaymentInfo(PaymentType.CARD, valid, null, 0)).cardInfo!!.id)
        assertEquals(PaymentType.CASH, firstPaymentAfterSaving(PaymentInfo(PaymentType.CARD, expired, null, 0)).type)
        // the city's payment option (id 4) holds; an option the city doesn't have doesn't
        assertEquals(4L, firstPaymentAfterSaving(PaymentInfo(PaymentType.OPTION, null, null, 4)).optionId)
        assertEquals(PaymentType.CASH, firstPaymentAfterSaving(PaymentInfo(PaymentType.OPTION, null, null, 99)).type)
        // Озёрск takes no account payments
        assertEquals(PaymentType.ACCOUNT, firstPaymentAfterSaving(PaymentInfo(PaymentType.ACCOUNT, null, null, 0)).type)
        activity.changeCurrentCity(2, true)
        assertEquals(PaymentType.CASH, activity.getFirstValidPayment().type)
        // logged out, a card can't be used
        activity.userInfo = null
        assertEquals(PaymentType.CASH, firstPaymentAfterSaving(PaymentInfo(PaymentType.CARD, valid, null, 0)).type)
    }
}
