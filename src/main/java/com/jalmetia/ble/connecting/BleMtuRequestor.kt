/*
 * Requests a preferred MTU on a GATT connection and reports the outcome to a listener. Success,
 * with the negotiated size, comes when onMtuChanged arrives; onMtuNotChanged comes if 20 seconds
 * pass first. The request and the timeout's delivery both run on the shared single-thread
 * executor. Each attempt gets a fresh UUID, so a timer left from an earlier attempt is filtered
 * out. After kill, requests are refused and callbacks are ignored.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGatt
import com.syroza.logger
import com.jalmetia.ble.SingleThreadExecutor
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.TimeUnit

class BleMtuRequestor(
    private val prefferedMtuSize: Int, private val listener: BleMtuRequestorListener,
    private val executor: SingleThreadExecutor
                     ) {

    @Volatile
    private var isKilled: Boolean = false

    @Volatile
    private var timer: Disposable? = null

    @Volatile
    private var requestMtuTryId: UUID = UUID.randomUUID()

    @Synchronized
    fun requestMtu(gatt: BluetoothGatt) {

        if (isKilled) {
            logger.error("called requestMtu() on a killed object!")
            return
        }

        executor.execute {
                gatt.requestMtu(prefferedMtuSize)
                // A new id is taken per attempt, just before the timer is armed with it, so an
                // earlier attempt's timer no longer matches its filter.
                requestMtuTryId = UUID.randomUUID()
                val mtuTryId = requestMtuTryId
                initMtuTimer(mtuTryId)
            }
    }

    @Synchronized
    fun kill() {
        timer?.dispose()
        isKilled = true
    }

    @Synchronized
    fun onMtuChanged(gatt: BluetoothGatt, mtuSize: Int) {
        if (isKilled) {
            logger.warning("called onMtuChanged() on a killed object!")
            return
        }

        timer?.dispose()

        // A differing size is only logged, and the listener still receives the actual value as a
        // success.
        if (mtuSize != prefferedMtuSize) {
            logger.warning("negotiated a different mtu: requested $prefferedMtuSize got $mtuSize")
        }

        listener.onMtuSuccessfullyChanged(gatt, mtuSize)
    }

    // reports a failed mtu request if no newer request was made and no change arrived in time
    private fun initMtuTimer(tryId: UUID) {
        timer?.dispose()

        timer =
                Observable.timer(20, TimeUnit.SECONDS)
                    .observeOn(Schedulers.from(executor))
                    .filter { tryId == requestMtuTryId }
                    .filter { !isKilled }
                    .doOnNext {
                        listener.onMtuNotChanged()
                    }
                    .subscribe()
    }

}
