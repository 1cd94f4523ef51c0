/*
 * The app is started with the local server stopped, and the loading screen must then show an error
 * and bRetry. After the server restarts, a tap on bRetry must load both seeded cities with their
 * car options, a clock correction under 60, a current city and the menu button.
 */
package ru.selrenia.s281140.taxiliusi

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startLoadsCitiesAndRetriesAfterAnError() {
        server.stop()
        launch()
        waitUntil { activity.findViewById<View>(R.id.tvErrorMessage)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bRetry)!!.visibility)

        server.start()
        activity.findViewById<View>(R.id.bRetry)!!.performClick()
        waitUntil { mainFragment() is FragmentNewOrderFirst }
        assertEquals(listOf("Заречный", "Озёрск"), activity.taxiInfo!!.cities.map { it.city_title })
        assertEquals(standin.server.Seed.cities.map { it.options.size }, activity.taxiInfo!!.cities.map { it.car_options.size })
        assertTrue(Math.abs(activity.timeCorrection) < 60)   // the server's clock is this machine's
        assertNotNull(activity.taxiInfo!!.currentCity)
        assertEquals(View.VISIBLE, activity.binding.bMenu.visibility)
    }
}
