/*
 * Tracks whether the phone's Bluetooth adapter is on and exposes it both as a volatile flag for
 * polling and as a BehaviorSubject stream. Construction runs the receiver's init, which reads the
 * current adapter state, emits it once and registers for ACTION_STATE_CHANGED. Each later
 * broadcast maps the new state to a boolean through isBtEnabled, which updates the flag and emits
 * only on a change.
 */
package com.jalmetia.ble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.syroza.getLogger
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * An instance of this class registers to BT radio state changes and publishes whether BT is enabled.
 */
class PhoneBleStateHelper constructor(private val context: Context) {

    /**
     * Volatile so callers on other threads see the value the receiver writes.
     */
    @Volatile
    private var _isPhoneBleEnabled = false
    /**
     * A BehaviorSubject replays its latest value, so a late subscriber gets the current state at
     * once.
     */
    private val _phoneBleEnabledRx = BehaviorSubject.create<Boolean>()
    fun isPhoneBleEnabled(): Boolean = _isPhoneBleEnabled
    fun isPhoneBleEnabledRx(): Observable<Boolean> = _phoneBleEnabledRx.distinctUntilChanged()


    @Suppress("unused")
    private val btStateReceiver = object : BroadcastReceiver() {
        internal fun init(context: Context) {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // A null adapter, as on hardware without Bluetooth, counts as disabled.
            _isPhoneBleEnabled = bluetoothAdapter?.isEnabled ?: false
            // Emits the seed value directly, bypassing the setter's change check, so the subject
            // holds a value even when the state is false.
            _phoneBleEnabledRx.onNext(isBtEnabled)

            // register for broadcasts on BluetoothAdapter state change
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(this, filter)
        }

        private var isBtEnabled: Boolean
            get() = _isPhoneBleEnabled
            set(newIsBtEnabled) {
                // Only changes emit: TURNING_OFF followed by OFF both map to false, so only the
                // first produces an emission.
                if (_isPhoneBleEnabled != newIsBtEnabled) {
                    _isPhoneBleEnabled = newIsBtEnabled
                    _phoneBleEnabledRx.onNext(newIsBtEnabled)
                }
            }

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val state: Int
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state != BluetoothAdapter.ERROR) {
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> getLogger().debug("BluetoothAdapter.STATE_OFF")
                        BluetoothAdapter.STATE_TURNING_ON -> getLogger().debug("BluetoothAdapter.STATE_TURNING_ON")
                        BluetoothAdapter.STATE_ON -> getLogger().debug("BluetoothAdapter.STATE_ON")
                        BluetoothAdapter.STATE_TURNING_OFF -> getLogger().debug("BluetoothAdapter.STATE_TURNING_OFF")
                        else -> {
                        }
                    }
                } else {
                    getLogger().warning("BluetoothAdapter.ERROR")
                }

                // Only STATE_ON counts as enabled; the turning states and ERROR count as disabled,
                // and unknown states leave the value as it is.
                if (state != BluetoothAdapter.ERROR) {
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> isBtEnabled = false
                        BluetoothAdapter.STATE_TURNING_ON -> isBtEnabled = false
                        BluetoothAdapter.STATE_ON -> isBtEnabled = true
                        BluetoothAdapter.STATE_TURNING_OFF -> isBtEnabled = false
                        else -> {
                        }
                    }
                } else {
                    isBtEnabled = false
                }
            }
        }
    }

    /**
     * Runs after the property initializers above, so the subject and the receiver exist when init
     * uses them.
     */
    init {
        btStateReceiver.init(context)
    }
}
