/*
 * Exposes connectivity as a LiveData<Boolean> that is true when a network is available and false
 * when one is lost, while it has active observers. On activation it posts the current state from
 * the active network info, then registers a callback. On API 24+ this is the default-network
 * callback; on API 21 to 23 it is a request for cellular or Wi-Fi networks. onInactive unregisters
 * that same callback. Values are posted, so they reach observers on the main thread
 * asynchronously.
 */
package com.jalmetia.myme.cloudManager

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build

import androidx.lifecycle.LiveData

class NetworkConnectionLiveData(private val context: Context): LiveData<Boolean>() {
    private lateinit var connectivityManagerCallback: ConnectivityManager.NetworkCallback
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun onActive() {
        super.onActive()
        // Posts the current state before any callback fires, so observers get a value right away.
        updateConnection()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                connectivityManager.registerDefaultNetworkCallback(getConnectivityManagerCallback())
            }
            // On API 21 to 23 the callback fires for each matching cellular or Wi-Fi network, and
            // each call posts its own value.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                lollipopNetworkAvailableRequest()
            }
        }
    }

    override fun onInactive() {
        super.onInactive()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                // Unregisters the object stored by the last getConnectivityManagerCallback call;
                // onActive set it on these API levels, and below API 21 nothing was registered.
                connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
            }
        }

    }

    private fun lollipopNetworkAvailableRequest() {
        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        connectivityManager.registerNetworkCallback(builder.build(), getConnectivityManagerCallback())
    }

    private fun getConnectivityManagerCallback() = when {
        // Callers only reach this on API 21+, so this branch never runs from them.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> throw IllegalAccessError("Should not happened")
        else -> {
            // A new callback is built on each activation and kept in the field, so onInactive
            // unregisters the same object that was registered.
            connectivityManagerCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    postValue(true)
                }

                override fun onLost(network: Network) {
                    postValue(false)
                }
            }
            connectivityManagerCallback
        }
    }

    private fun updateConnection() {
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // No active network posts false.
        postValue(activeNetwork?.isConnected == true)
    }
}
