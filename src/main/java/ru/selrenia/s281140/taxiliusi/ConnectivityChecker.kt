/*
 * Tracks whether the device has a network connection and tells registered listeners on the main
 * thread. On API 21 and up it uses a ConnectivityManager network callback; below that it uses
 * connectivity broadcasts and sets the first state itself. Both paths lead to onConnect and
 * onDisconnect. These change isConnected only when the state flips and post the listener calls
 * through a main-looper Handler. wifiEnabled and mobileEnabled remember the radio states, so a
 * loss caused by turning a radio off is also reported as a manual disconnect. destroy unregisters
 * whatever init registered.
 */
package ru.selrenia.s281140.taxiliusi

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi

public class ConnectivityChecker(val context: Context, callback: NetworkStatus? = null) {
    /**
     * On a disconnect where Wi-Fi or mobile data went from on to off, onManualDisconnect is posted
     * before onDisconnect, so listeners get both in that order.
     */
    interface NetworkStatus {
        public fun onManualDisconnect()
        public fun onDisconnect()
        public fun onConnected()
    }

    /**
     * Starts false; on API 21 and up it turns true only when the callback reports a network.
     */
    public var isConnected = false
    /**
     * Snapshot of the Wi-Fi and mobile states taken at construction, compared with fresh readings
     * in onDisconnect to tell whether a radio was switched off.
     */
    private var wifiEnabled = isWifiEnabled()
    private var mobileEnabled = isMobileDataEnabled()
    /**
     * Main-looper Handler, so listeners run on the UI thread whatever thread the system callback
     * or broadcast arrives on.
     */
    private val handler = Handler(context.getMainLooper())
    /**
     * Every add, remove and posted notification loop locks this same instance.
     */
    private val networkChangedCallbacks = ArrayList<ConnectivityChecker.NetworkStatus>()


    /**
     * Assigned only on API 21 and up; destroy dereferences it with !! on those versions.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    public fun addNetworkCallback(callback: ConnectivityChecker.NetworkStatus) {
        synchronized(this) {
            networkChangedCallbacks.add(callback)
        }
    }

    public fun removeNetworkCallback(callback: ConnectivityChecker.NetworkStatus) {
        synchronized(this) {
            networkChangedCallbacks.remove(callback)
        }
    }

    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("TADRIVER", "Network intent")
            // EXTRA_NO_CONNECTIVITY true means no network at all; any other connectivity broadcast
            // is treated as connected.
            if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                onDisconnect()
            else
                onConnect()
        }
    }
    /**
     * Does nothing unless currently connected, so repeated loss events give one notification.
     * Example: wifiEnabled was true and Wi-Fi now reads off, so onManualDisconnect is posted, then
     * onDisconnect.
     */
    private fun onDisconnect() {
        if(isConnected) {
            isConnected = false
            val newWifiEnabled = isWifiEnabled()
            val newMobileEnabled = isMobileDataEnabled()
            // The radio snapshot is updated here only when a radio went off; otherwise it waits
            // for the next onConnect.
            if((!newWifiEnabled && wifiEnabled) ||
                    (!newMobileEnabled && mobileEnabled)) {
                wifiEnabled = newWifiEnabled
                mobileEnabled = newMobileEnabled
                handler.post {
                    synchronized(this) {
                        for (it in networkChangedCallbacks) {
                            it.onManualDisconnect()
                        }
                    }
                }
            }
            handler.post {
                synchronized(this) {
                    for (it in networkChangedCallbacks) {
                        it.onDisconnect()
                    }
                }
            }
        }
    }
    /**
     * Only the first event after a disconnect notifies listeners, but the radio snapshot is
     * refreshed on every call.
     */
    private fun onConnect() {
        if(!isConnected) {
            isConnected = true
            handler.post(Runnable {
                synchronized(this) {
                    for (it in networkChangedCallbacks) {
                        it.onConnected()
                    }
                }
            })
        }
        wifiEnabled = isWifiEnabled()
        mobileEnabled = isMobileDataEnabled()
    }

    init {
        if(callback != null)
            networkChangedCallbacks.add(callback)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onAvailable(network: Network) {
                    onConnect()
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onLost(network: Network) {
                    // Before N another network may still be connected when this one is lost.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true)
                        return
                    onDisconnect()
                }
            }
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // On N and up only the system default network is followed, so losing a network means
            // the device has no default network.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 to 23 any internet-capable network triggers the callback, which is why
                // onLost first checks for another active network.
                val builder = NetworkRequest.Builder()
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback!!)
            }

        } else {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(networkChangeReceiver, intentFilter)
            // Sets the first state on old versions; onDisconnect does nothing here because
            // isConnected starts false.
            if(connectivityManager.getActiveNetworkInfo() != null)
                onConnect()
            else
                onDisconnect()
        }
    }

    private fun isMobileDataEnabled(): Boolean {
        var mobileDataEnabled = false // Assume disabled
        val tel = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Mobile data counts as enabled only with a ready SIM and a data state other than
        // DATA_DISCONNECTED, so connecting or suspended count as enabled.
        if (tel.simState == TelephonyManager.SIM_STATE_READY) {
            val dataConnectionState = tel.dataState
            Log.d("TADRIVER", "tel.getDataState() : $dataConnectionState")
            mobileDataEnabled = dataConnectionState != TelephonyManager.DATA_DISCONNECTED
        }
        return mobileDataEnabled
    }

    private fun isWifiEnabled(): Boolean =
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled

    /**
     * Uses the same API-level split as init to undo the registration made there.
     */
    public fun destroy() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            context.unregisterReceiver(networkChangeReceiver)
        } else {
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
        }
    }
}
