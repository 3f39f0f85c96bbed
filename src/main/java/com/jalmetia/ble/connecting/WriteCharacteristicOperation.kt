/*
 * Writes bytes to one characteristic as a queued operation on the connector's executor. It reports
 * twice: to the operation queue via onGattRequestCompleted, and to the completion callback. Checks
 * run in order: allowed state, non-null gatt, characteristic present, write accepted; any failure
 * reports false and null at once. After the write starts, the first onCharacteristicWrite status
 * completes the queue entry. Completion receives the matching characteristic from the write
 * stream, or null if that status was not GATT_SUCCESS.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.syroza.logger
import com.jalmetia.ble.connecting.BleConnector.OptionalCharacteristic
import com.jalmetia.ble.connecting.BleConnector.State.CONNECTED
import com.jalmetia.ble.connecting.BleConnector.State.SETTING_ARM_TIME
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.UUID

class WriteCharacteristicOperation(
    private val connector: BleConnector,
    private val completion: (BluetoothGattCharacteristic?) -> Unit,
    private val characteristicUuid: UUID,
    private val data: ByteArray
                                 ) : Runnable {

    override fun run() {
        connector.executor.execute {
                // Every early return goes through here, so the queue entry is released on each
                // failed check.
                fun fail(msg: String) {
                    logger.warning("problem in writeCharacteristic: $msg")
                    connector.opQueue.onGattRequestCompleted(false)
                    completion(null)
                }

                val currState = connector.state
                // Only CONNECTED and SETTING_ARM_TIME allow writes; any other state fails without
                // touching gatt.
                if (currState !in arrayOf(CONNECTED, SETTING_ARM_TIME)) {
                    fail(
                            "not allowed to write characteristic in state $currState"
                        )
                    return@execute
                }

                val gatt = connector.gatt
                if (gatt == null) {
                    fail("gatt == null")
                    return@execute
                }

                val char = connector.getCharacteristicsIfExist(characteristicUuid)
                if (char == null) {
                    fail("can't find characteristic")
                    return@execute
                }

                char.value = data
                val success = gatt.writeCharacteristic(char)
                if (!success) {
                    fail("couldn't write to gatt")
                    return@execute
                }

                // first onCharacteristicWrite callback, mapped to whether the OS reported success
                val onCharWriteObs = connector.bleCallbacksStatusesRx
                    .filter { it.first.equals("onCharacteristicWrite", ignoreCase = true) }
                    .map { it.second }
                    .map { it == BluetoothGatt.GATT_SUCCESS }
                    .take(1)

                connector.bag.add(
                    onCharWriteObs
                        .observeOn(Schedulers.from(connector.executor))
                        .subscribe {
                            connector.opQueue.onGattRequestCompleted(it)
                        }
                )

                // A failed status becomes a null result so that completion is still called; a
                // successful status emits nothing here and leaves the characteristic stream to
                // supply the result.
                val onCharWriteObsFalse = onCharWriteObs
                    .filter { !it }
                    .map { OptionalCharacteristic(null) }

                val onCharChangedObs = connector._characteristicsWriteRx
                    .filter { it.uuid == characteristicUuid }
                    .map { OptionalCharacteristic(it) }

                // take(1) makes completion run once, for whichever source emits first; the
                // subscription is held in connector.bag.
                connector.bag.add(
                    Observable.merge(onCharChangedObs, onCharWriteObsFalse).take(1)
                        .observeOn(Schedulers.from(connector.executor))
                        .subscribe {
                            completion(it.char)
                        }
                )
            }
    }

}
