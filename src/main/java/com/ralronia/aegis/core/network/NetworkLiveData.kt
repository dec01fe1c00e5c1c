/*
 * Publishes whether the device has a usable network as a LiveData boolean. While the LiveData is
 * observed, onActive posts the current state and registers a default-network callback that posts
 * true on onAvailable and false on onLost. onInactive unregisters that callback. Every update goes
 * through postValue, so updates from system callback threads reach observers on the main thread.
 */
package com.ralronia.aegis.core.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import java.lang.ref.WeakReference

class NetworkLiveData(private val reference: WeakReference<Context?>) : LiveData<Boolean>() {
    /**
     * Looked up once at construction; the context must still be reachable here, because a cleared
     * reference gives null and the cast then throws.
     */
    private var connectivityManager: ConnectivityManager =
        reference.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private lateinit var connectivityManagerCallback: NetworkCallback
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectivity()
        }
    }

    /**
     * Stores the new callback in the field so onInactive unregisters the same object that onActive
     * registered.
     */
    private fun createNetworkCallback(): NetworkCallback {
        connectivityManagerCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                postValue(true)
            }

            override fun onLost(network: Network) {
                postValue(false)
            }
        }
        return connectivityManagerCallback
    }

    /**
     * Posts up to two values: first the legacy connected flag, then, if an active network exists,
     * whether it has cellular or Wi-Fi transport, or false without capabilities. Posts that land
     * before the main thread runs collapse to the last one.
     */
    fun updateConnectivity() {
        val networkInfo = connectivityManager.activeNetworkInfo
        postValue(networkInfo != null && networkInfo.isConnected)
        val network = connectivityManager.activeNetwork
        if (network != null) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(
                network
            )
            if (networkCapabilities != null) {
                postValue(
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                )
            } else {
                postValue(false)
            }
        }
    }

    public override fun onActive() {
        super.onActive()
        updateConnectivity()
        connectivityManager.registerDefaultNetworkCallback(createNetworkCallback())
    }

    public override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
    }
}
