/*
 * Keeps the location-services flag in a BehaviorSubject, read from the system at construction and
 * re-read on each providers-changed broadcast. Callers either read it at once or subscribe to it.
 */
package com.jalmetia.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Registers to location-provider changes and publishes whether location services are on (BLE
 * scans find nothing while they are off).
 */
class LocationServicesStateHelper(private val context: Context) {

    /**
     * Seeded from the system, so isLocationEnabled is correct before any broadcast arrives.
     */
    private val _locationEnabledRx = BehaviorSubject.createDefault(readLocationEnabled())

    fun isLocationEnabled(): Boolean = _locationEnabledRx.value ?: false

    /**
     * New subscribers get the latest value; repeated values are dropped.
     */
    fun isLocationEnabledRx(): Observable<Boolean> = _locationEnabledRx.distinctUntilChanged()

    private fun readLocationEnabled(): Boolean {
        // A missing LocationManager reads as off.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        // API 28 and later have one master switch; older releases count location as on when the
        // GPS or network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.isLocationEnabled
        } else {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    private val providersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Re-reads the system instead of parsing the intent; repeated values are dropped only
            // in isLocationEnabledRx.
            _locationEnabledRx.onNext(readLocationEnabled())
        }
    }

    /**
     * Kotlin runs initializers in order, so init must follow providersReceiver, or a null receiver
     * would be registered.
     */
    init {
        context.registerReceiver(providersReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }
}
