/*
 * Holds the wifi step's screen state and its skip rule for HandshakeWifiActivity and its
 * fragments. The state starts at WIFI_DESCRIPTION and moves to WIFI_SETUP through moveToSetup. A
 * skip is allowed only when skipable; it is stored as a timestamp in private shared preferences
 * and raises onFinishRequest. shouldCloseOnStart reads that timestamp back, so a later skipable
 * start within 7 days ends right away.
 */
package com.jalmetia.myme.v6.activities.handshake.wifi

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.TimeUnit

class WifiViewModel(private val app: Application, private val skipable: Boolean) : AndroidViewModel(app) {

    companion object {
        private const val WIFI_PREFERENCES = "wifi_preferences"
        private const val WIFI_SKIP_KEY = "wifi_skip_key"
    }

    private val _state = MutableLiveData<WifiState>()

    val state : LiveData<WifiState>
        get() {
            return _state
        }

    private val _onFinishRequest = MutableLiveData<Boolean>()

    val onFinishRequest : LiveData<Boolean>
        get() {
            return _onFinishRequest
        }

    private val _onResultOk = MutableLiveData<Unit>()

    val onResultOk : LiveData<Unit>
        get() {
            return _onResultOk
        }

    init {
        // Set synchronously so the activity's first observer gets the description screen at once.
        _state.value = WifiState.WIFI_DESCRIPTION
    }

    fun shouldCloseOnStart(): Boolean {
        return skipable && weTriedConfiguringWifiInTheNearPast()
    }

    fun moveToSetup() {
        _state.value = WifiState.WIFI_SETUP
    }

    fun configureWifiIsNotNeeded() {
        if (!skipable) {
            return
        }
        app.getSharedPreferences(WIFI_PREFERENCES, Context.MODE_PRIVATE).edit().putLong(WIFI_SKIP_KEY, System.currentTimeMillis()).apply()
        // postValue delivers the value on the main thread later, so the activity finishes only
        // after this call returns.
        _onFinishRequest.postValue(true)
    }

    private fun weTriedConfiguringWifiInTheNearPast(): Boolean {
        val setupFinishTimeInMillis = app.getSharedPreferences(WIFI_PREFERENCES, Context.MODE_PRIVATE).getLong(WIFI_SKIP_KEY, 0L)

        // 0 is the default returned when no skip has ever been stored.
        if (setupFinishTimeInMillis == 0L) {
            return false
        }

        val passedQuantityInMillis = System.currentTimeMillis() - setupFinishTimeInMillis
        // toDays truncates: a skip 6.9 days ago gives 6, which is below 7 and still counts as
        // recent, while 7.1 days gives 7 and does not. A stored time in the future gives a
        // negative count and also counts as recent.
        val days = TimeUnit.MILLISECONDS.toDays(passedQuantityInMillis)
        // a skip is remembered for 7 days
        val goodEnoughDelta = 7

        return days < goodEnoughDelta
    }

    class Factory(private val app: Application, private val skipable: Boolean) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Only WifiViewModel can be built here; the factory exists to pass skipable into its
            // constructor.
            if (!modelClass.isAssignableFrom(WifiViewModel::class.java)) {
                throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, I only know how to create 'WifiViewModel'!")
            }
            @Suppress("UNCHECKED_CAST")
            return WifiViewModel(app,skipable) as T
        }

    }

}
