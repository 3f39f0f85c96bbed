/*
 * Detects when changes on one characteristic stop arriving. A 500 ms timer is armed at
 * construction and restarted by each matching change, and when it runs out the listener is called
 * at most once. kill cancels the pending timer.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothAdapter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.UUID
import java.util.concurrent.TimeUnit

class BleGarbageTimer(
        private val characteristicUUID: UUID,
        val adapter: BluetoothAdapter,
        private val stoppedGarbageListener: () -> Unit
) {

    /**
     * Latches after the first firing, so a timer armed later cannot call the listener a second
     * time.
     */
    @Volatile
    private var alreadyFired = false

    @Volatile
    private var timerStoppedGarbageDisposable: Disposable? = null

    @Synchronized
    fun consumeOnCharacteristicChanged(characteristicUUID: UUID): Boolean {
        if (characteristicUUID != this.characteristicUUID) {
            return false
        }

        rearmStoppedGarbageTimer()
        return true
    }

    init {
        rearmStoppedGarbageTimer()
    }

    @Synchronized
    fun kill() {
        timerStoppedGarbageDisposable?.dispose()
    }

    @Synchronized
    private fun rearmStoppedGarbageTimer() {
        // Disposing the previous timer first means only the latest change counts: changes at 0 ms
        // and 300 ms make the listener fire at 800 ms, not 500 ms.
        timerStoppedGarbageDisposable?.dispose()
        timerStoppedGarbageDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
            .subscribe {
                fireStoppedGarbageTimer()
            }
    }

    @Synchronized
    private fun fireStoppedGarbageTimer() {
        if (alreadyFired) return

        alreadyFired = true
        timerStoppedGarbageDisposable?.dispose()

        stoppedGarbageListener()
    }

}
