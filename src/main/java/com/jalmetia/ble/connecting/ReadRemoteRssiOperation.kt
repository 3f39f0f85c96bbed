/*
 * Requests the remote RSSI through the connector's gatt and reports success to the operation
 * queue. A disconnected connector, a missing gatt or a request the gatt rejects each report false
 * at once. Otherwise the first onReadRemoteRssi status decides the result, and 0 means success.
 */
package com.jalmetia.ble.connecting

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ReadRemoteRssiOperation(private val connector: BleConnector) : Runnable {
    override fun run() {
        invoke()
    }

    operator fun invoke() {
        if (!connector.isConnected) {
            connector.opQueue.onGattRequestCompleted(false)
            return
        }

        val gatt = connector.gatt
        if (gatt != null) {
            if (!gatt.readRemoteRssi()) {
                connector.opQueue.onGattRequestCompleted(false)
                return
            }
        } else {
            // gatt == null
            connector.opQueue.onGattRequestCompleted(false)
            return
        }

        // The result is observed on the connector's executor, and the subscription is kept in the
        // connector's bag.
        connector.bag.add(connector.bleCallbacksStatusesRx.filter { (key, _) ->
            key.equals("onReadRemoteRssi", ignoreCase = true)
                }.take(1).map { (_, status) ->
            status == 0  // readRemoteRssi is complete with result == true
        }.observeOn(Schedulers.from(connector.executor)).subscribe(object : Consumer<Boolean> {
            override fun accept(b: Boolean) {
                connector.opQueue.onGattRequestCompleted(b)
            }
        }))
    }
}
