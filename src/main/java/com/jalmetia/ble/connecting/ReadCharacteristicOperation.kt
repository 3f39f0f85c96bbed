/*
 * Issues one GATT characteristic read on the connector's executor and reports the outcome in two
 * ways: the characteristic or null goes to the completion callback, and a success flag goes to the
 * operation queue. The preconditions are an allowed state, a gatt, a known characteristic and a
 * read the gatt accepts. Each of them fails fast through fail(). Otherwise two subscriptions are
 * added to the connector's bag. One waits for an onCharacteristicRead status and tells the queue.
 * The other waits for the matching characteristic, or for a failed status, and calls the
 * completion.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGattCharacteristic
import com.syroza.logger
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.UUID

class ReadCharacteristicOperation(private val connector: BleConnector, private val completion: ((BluetoothGattCharacteristic?) -> Unit), private val characteristicUuid: UUID) : Runnable {
    override fun run() {
        connector.executor.execute {
            // Each failure path both hands null to the caller and signals the queue with false.
            fun fail(msg: String) {
                logger.warning("problem in readCharacteristic: $msg")
                completion(null)
                connector.opQueue.onGattRequestCompleted(false)
            }

            val allowedStates = arrayOf(
                    BleConnector.State.CONNECTED,
                    BleConnector.State.PINGING_READ,
                    BleConnector.State.SETTING_ARM_TIME
            )
            if (!allowedStates.contains(connector.state)) {
                fail("not allowed to read characteristic in state ${connector.state}")
                return@execute
            }

            val gatt = connector.gatt
            if (gatt == null) {
                fail("gatt == null")
                return@execute
            }

            val characteristic = connector.getCharacteristicsIfExist(characteristicUuid)
            if (characteristic == null) {
                fail("can't find characteristic $characteristicUuid")
                return@execute
            }

            if (!gatt.readCharacteristic(characteristic)) {
                fail("can't read characteristic $characteristicUuid")
                return@execute
            }

            // Example: the statuses 5, 15 and then 0 produce a single true, while a first status
            // such as 1 produces false; take(1) stops after that one result.
            val completed = connector.bleCallbacksStatusesRx.filter { (key, _) ->
                (key.equals("onCharacteristicRead", ignoreCase = true))
            }.map { (_, status) ->
                status
            }.filter {
                // statuses 5 and 15 are skipped while waiting for the read to complete
                it != 5 && it != 15
            }.map { status ->
                status == 0  // readCharacteristic is complete with result == true
            }.take(1)

            connector.bag.add(completed.observeOn(Schedulers.from(connector.executor)).subscribe(object : Consumer<Boolean> {
                override fun accept(b: Boolean) {
                    connector.opQueue.onGattRequestCompleted(b)
                }
            }))

            // A false status becomes an OptionalCharacteristic holding null, so the completion
            // still runs when the read fails.
            val failure = completed.filter { !it }.map { BleConnector.OptionalCharacteristic(null) }
            val read = connector._characteristicsReadRx.filter(object : Predicate<BluetoothGattCharacteristic> {
                override fun test(it: BluetoothGattCharacteristic): Boolean {
                    return it.uuid == characteristicUuid
                }
            }).map { BleConnector.OptionalCharacteristic(it) }
            // Because of take(1), whichever comes first wins: a read characteristic whose UUID
            // matches, or the failure. The result is delivered on the connector's executor.
            connector.bag.add(Observable.merge(read, failure).take(1).observeOn(Schedulers.from(connector.executor)).subscribe(object : Consumer<BleConnector.OptionalCharacteristic> {
                override fun accept(characteristic: BleConnector.OptionalCharacteristic) {
                    completion(characteristic.char)
                }
            }))
        }
    }
}
