/*
 * Drives a BLE connection held in another process from the main process. Construction registers a
 * receiver for all background-to-main broadcasts, then asks BgBleService for service info and a
 * connection. State, MTU, out-of-range and characteristic events then arrive as the receiver's
 * streams. Reads and writes send a request, then wait for the first response with a matching
 * characteristic UUID. kill stops the receiver, drops pending response subscriptions, unregisters
 * and disconnects.
 */
package com.jalmetia.ble.multiProcess

import android.app.Application
import android.content.IntentFilter

import com.syroza.getLogger
import com.jalmetia.ble.connecting.BleConnector
import com.jalmetia.ble.interfaces.CharacteristicReadCallback
import com.jalmetia.ble.interfaces.CharacteristicWriteCallback

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.UUID
import java.util.concurrent.TimeUnit

class RemoteBleCommunicator(
        private val app: Application,
        val macAddress: String
) {
    private val receiver = RemoteBleReceiver(app.packageName)
    private val bag = CompositeDisposable()

    init {
        // The receiver is registered before the requests below so their broadcast replies can be
        // received.
        app.registerReceiver(receiver, IntentFilter().apply {
            MultiProcessCommunication.Actions.BgToMain.ALL.forEach { addAction(it) }
        })
        getLogger().verbose("will connect to other process")
        BgBleService.queryAllServiceInfo(app, receiver.id)
        BgBleService.connect(app, macAddress)
    }

    val bleLogFilePath get() = receiver.bleLogFilePath

    val stateRx: Observable<BleConnector.State> get() = receiver.state

    // Disconnects are reported at once; connects only after staying connected for 200 ms.
    val isStableConnectedRx: Observable<Boolean>
        get() = stateRx
                .filter { it != BleConnector.State.UNDEFINED }
                .map { it == BleConnector.State.CONNECTED }
                .let { connected ->
                    val stableConnected = connected
                            .debounce(200, TimeUnit.MILLISECONDS)
                            .filter { it == true }
                    // Example: CONNECTED, then DISCONNECTED 100 ms later, emits only false,
                    // because the debounce drops the pending true. distinctUntilChanged removes
                    // repeats.
                    connected
                            .filter { it == false }
                            .mergeWith(stableConnected)
                            .distinctUntilChanged()
                }

    val isConnectionOutOfRange: Observable<Boolean>
        get() = receiver.eventPeripheralTooFar

    val mtuSizeRx: Observable<Int> get() = receiver.mtuValue

    val characteristicChangedRx: Observable<CharacteristicChangedEvent>
        get() = receiver.eventCharacteristicChanged

    fun readCharacteristic(characteristicUuid: UUID, callback: CharacteristicReadCallback) {
        BgBleService.readValue(app, this.macAddress, characteristicUuid)
        // Only the first response whose characteristic UUID matches is delivered, and the address
        // isn't compared.
        bag.add(receiver.eventCharacteristicResponse
                .filter { it.charUuid == characteristicUuid }
                .take(1).subscribe { response ->
                    with(response) {
                        callback.onCharacteristicReadResult(macAddress, charUuid,
                                resultSuccess, charValue, error)
                    }
                })
    }

    fun writeCharacteristic(characteristicUuid: UUID, data: ByteArray,
                            callback: CharacteristicWriteCallback) {
        BgBleService.writeValue(app, macAddress, characteristicUuid, data)
        // Matches the same response stream as reads, by characteristic UUID only, and takes one.
        bag.add(receiver.eventCharacteristicResponse
                .filter { it.charUuid == characteristicUuid }
                .take(1).subscribe { response ->
                    with(response) {
                        callback.onCharacteristicWriteResult(macAddress, charUuid,
                                resultSuccess, error)
                    }
                })
    }

    fun kill() {
        receiver.kill()
        // clear disposes pending response subscriptions but leaves the bag usable.
        bag.clear()
        app.unregisterReceiver(receiver)
        BgBleService.disconnect(app, macAddress)
    }
}
