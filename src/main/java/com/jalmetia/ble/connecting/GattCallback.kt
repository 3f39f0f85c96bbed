/*
 * Turns Android GATT callbacks into connector state changes and Rx emissions. Every callback first
 * reports its status through informBleStatus on the callback thread. Most then move their work
 * onto connector.executor and drop events whose gatt fails validateGatt. A connect schedules
 * waitForBindDevice. An MTU change goes to mtuRequestor only while REQUESTING_MTU. Discovered
 * services are stored only while DISCOVERING_SERVICES and then lead to setTimeOnArm. Read, write
 * and changed characteristics are pushed to the connector's subjects.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.syroza.Logging
import com.syroza.logger
import com.jalmetia.ble.connecting.BleConnector.State.*
import java.util.concurrent.TimeUnit

class GattCallback(val connector: BleConnector) : BluetoothGattCallback() {

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        connector.informBleStatus("onReadRemoteRssi", status)
        // Unlike most callbacks, RSSI is handled on the callback thread. It is emitted only when
        // the connector is connected, the gatt is valid and the status passes.
        if (!connector.isConnected) {
            return
        }
        if (!connector.validateGatt(gatt, tag = "rssi")) {
            return
        }

        if (!connector.validateStatus(status, "rssi")) {
            return
        }

        connector._rssiRx.onNext(rssi)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        connector.informBleStatus("onConnectionStateChange", status)
        // The state is logged here on the callback thread and again with a "$" prefix once the
        // executor runs the task, so the log shows any gap between the two.
        when (newState) {
            BluetoothProfile.STATE_DISCONNECTED -> logger.special("onConnectionStateChange -> BluetoothProfile.STATE_DISCONNECTED")
            BluetoothProfile.STATE_CONNECTING -> logger.special("onConnectionStateChange -> BluetoothProfile.STATE_CONNECTING")
            BluetoothProfile.STATE_CONNECTED -> logger.special("onConnectionStateChange -> BluetoothProfile.STATE_CONNECTED")
            BluetoothProfile.STATE_DISCONNECTING -> logger.special("onConnectionStateChange -> BluetoothProfile.STATE_DISCONNECTING")
            else -> logger.warning("gatt state UNKNOWN: $newState")
        }

        connector.executor.execute {
            if (!connector.validateGatt(gatt, tag = "onConnectionStateChange")) {
                return@execute
            }

            // The result is ignored, so the state change is handled even on a failing status.
            connector.validateStatus(status, "onConnectionStateChange")

            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> logger.special("$ onConnectionStateChange -> BluetoothProfile.STATE_DISCONNECTED")
                BluetoothProfile.STATE_CONNECTING -> logger.special("$ onConnectionStateChange -> BluetoothProfile.STATE_CONNECTING")
                BluetoothProfile.STATE_CONNECTED -> logger.special("$ onConnectionStateChange -> BluetoothProfile.STATE_CONNECTED")
                BluetoothProfile.STATE_DISCONNECTING -> logger.special("$ onConnectionStateChange -> BluetoothProfile.STATE_DISCONNECTING")
                else -> logger.warning("gatt state UNKNOWN: $newState")
            }

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {  // connected
                    // Only a successful connect clears the tooFar flag.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        //iff the problem of too far is removed, the connect will succeed with success
                        connector._tooFarRx.onNext(false)
                    }
                    // The bind wait is scheduled 500 ms later whatever the status was.
                    connector.executor.schedule(500, TimeUnit.MILLISECONDS) { connector.waitForBindDevice(gatt) }
                }
                BluetoothProfile.STATE_DISCONNECTED -> { // disconnected
                    // Read before state is overwritten on the next line, otherwise it would always
                    // be false.
                    val wasActive = connector.state == CONNECTED
                    connector.state = DISCONNECTED

                    // tooFar becomes true only when an established CONNECTED link drops with
                    // status 8. A drop during earlier states leaves it untouched.
                    if (wasActive && status == 8) {
                        // too far
                        connector._tooFarRx.onNext(true)
                    }
                    connector.onDisconnected()
                }

            }
        }

    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // The MTU is stored before any gatt, status or state check, so even an ignored callback
        // updates it. ConnectTask resets it to -1 before a new connectGatt.
        connector.mtuFromLastConnection.set(mtu)
        connector.informBleStatus("onMtuChanged", status)
        connector.executor.execute {
            if (!connector.validateGatt(gatt, "onMtuChanged")) {
                return@execute
            }

            connector.validateStatus(status, "onMtuChanged")

            if (connector.state != REQUESTING_MTU) {
                // for some reason, it happens randomly. few lines after the disconnect(),
                // the mtu-callback comes to the light and crash everything more
                logger.warning("onMtuChanged ignored, state = " + connector.state)
                return@execute
            }

            // If no requestor is set, the change is only logged as an error.
            connector.mtuRequestor?.onMtuChanged(gatt, mtu)
                ?: logger.error("no one to listen to the mtu change!")
        }

    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        connector.informBleStatus("onServicesDiscovered", status)

        connector.executor.execute {
            if (!connector.validateGatt(gatt, tag = "onServicesDiscovered")) {
                return@execute
            }

            connector.validateStatus(status, "onServicesDiscovered")

            if (connector.state != DISCOVERING_SERVICES) {
                // for some reason, it happens randomly. few lines after the disconnect(),
                // the services-discovered-callback comes to the light and crash everything more
                logger.error("onServicesDiscovered ignored, state: ${connector.state}")
                return@execute
            }

            // Maps each service UUID to the set of its characteristic UUIDs. If a service UUID
            // repeats, associate keeps the last one.
            val deviceServices = gatt.services.associate { service ->
                service.uuid to
                        service.characteristics.mapNotNull { bluetoothGattCharacteristic ->
                            bluetoothGattCharacteristic.uuid
                        }.toSet()
            }

            // An empty map is not stored. Another discovery is requested instead, and state stays
            // DISCOVERING_SERVICES, which DiscoverServicesTask accepts on a repeat call.
            if (deviceServices.isEmpty()) {
                logger.warning("empty services map! will try again")

                connector.discoverServices(gatt)
                return@execute
            }

            // The map is stored before setTimeOnArm runs, so later steps can look characteristics
            // up in it.
            connector.servicesToCharacteristics.set(deviceServices)
            logger.logSensitiveData(Logging.Levels.DEBUG, "found services and characteristics:")
            logger.logSensitiveData(Logging.Levels.DEBUG, deviceServices.toString())

            connector.setTimeOnArm()
        }
    }


    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        connector.informBleStatus("onCharacteristicWrite", status)

        connector.executor.execute {
            if (!connector.validateGatt(gatt, tag = "onCharacteristicWrite")) {
                return@execute
            }

            // The status result is ignored, so the characteristic is emitted to write listeners
            // even on failure.
            connector.validateStatus(status, "onCharacteristicWrite")

            connector._characteristicsWriteRx.onNext(characteristic)
        }

    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        connector.informBleStatus("onDescriptorWrite", status)

        connector.executor.execute {
            if (!connector.validateGatt(gatt, tag = "onDescriptorWrite")) {
                return@execute
            }

            connector.validateStatus(status, "onDescriptorWrite")
            // Reads the field once, so the null check and the call use the same subscriber.
            val subscriber = connector.subscriber
            if (subscriber != null) {
                subscriber.onDescriptorWrite()
            } else {
                logger.warning("onDescriptorWrite - no subscriber")
            }
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        connector.informBleStatus("onCharacteristicRead", status)

        connector.executor.execute {
            if (!connector.validateGatt(gatt)) {
                return@execute
            }
            // Only a passing status emits the characteristic. Statuses 15 and 5 are logged as the
            // bond not being ready yet, and everything else as an error.
            val readValue = connector.validateStatus(status, "onCharacteristicRead")
            if (readValue) {
                connector._characteristicsReadRx.onNext(characteristic)
            } else {
                when (status) {
                    15, 5 -> logger.special("onCharacteristicRead() - no bond yet. wil come back here later")
                    else -> logger.error("onCharacteristicRead() - status error:  $status")
                }

            }
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        // This callback carries no status, so 0 is reported.
        connector.informBleStatus("onCharacteristicChanged", 0x0);

        connector.executor.execute {
            if (!connector.validateGatt(gatt, tag = "onCharacteristicChanged")) {
                return@execute
            }

            // A null garbageTimer counts as not consumed. A consumed notification is dropped and
            // not emitted.
            if (connector.garbageTimer?.consumeOnCharacteristicChanged(characteristic.uuid) == true) {
                return@execute
            }

            connector._characteristicsChangedRx.onNext(characteristic)
        }
    }

    override fun onDescriptorRead(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        connector.informBleStatus("onDescriptorRead", status)

        // Runs on the callback thread, ignores both results and emits nothing.
        connector.validateGatt(gatt, "onDescriptorRead")
        connector.validateStatus(status, "onDescriptorRead")
    }
}
