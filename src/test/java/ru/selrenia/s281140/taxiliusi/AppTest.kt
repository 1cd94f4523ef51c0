package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.fragment.app.Fragment
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.server.StandInServer

/**
 * Runs MainActivity as the program does, against the stand-in server started in-process.
 * HttpRequest answers on the main looper, so waiting means idling that looper.
 */
abstract class AppTest {
    protected lateinit var server: StandInServer
    protected var controller: ActivityController<MainActivity>? = null
    protected val activity: MainActivity get() = controller!!.get()

    @Before
    fun startServer() {
        // A free port, so tests don't meet a stand-in started by hand; the host setting points at it.
        val port = java.net.ServerSocket(0).use { it.localPort }
        server = StandInServer(port, stepMillis = 300)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("host", "http://127.0.0.1:$port")
        server.start()
    }

    @After
    fun stopAll() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    /** Starts MainActivity and reports the device online, as the platform does on a connected device. */
    protected fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        return activity
    }

    /** Closes the running MainActivity and starts it again, as a tap on a notification does when the app is closed. */
    protected fun relaunch(intent: Intent): MainActivity {
        controller?.pause()?.stop()?.destroy()
        return launch(intent)
    }

    protected fun waitUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Lets answers and posted work run for a while, for what a test can't name a condition for. */
    protected fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    protected fun mainFragment(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)

    protected fun sheetFragment(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.bottomSheet)

    /** The new-order screen that the program reaches once the cities have loaded. */
    protected fun launchToNewOrder(): FragmentNewOrderFirst {
        launch()
        waitUntil { mainFragment() is FragmentNewOrderFirst && mainFragment()!!.isResumed }
        return mainFragment() as FragmentNewOrderFirst
    }
}
