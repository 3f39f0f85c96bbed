/*
 * Enables notifications or indications on a list of GATT characteristics one at a time and reports
 * the outcome to a BleSubscriberListener. subscribe takes the next entry, and an executor task
 * finds the characteristic and its configuration descriptor and picks the value. A second task
 * enables notification and writes the descriptor, and the next entry starts only when
 * onDescriptorWrite is called. Any failure calls onSubscriptionFailed and ends the chain; kill
 * makes every later task return early.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import com.syroza.getLogger
import com.jalmetia.ble.CharacteristicAndServiceUUID
import com.jalmetia.ble.SingleThreadExecutor
import java.util.Queue
import java.util.UUID

class BleSubscriber(subscriptions: Queue<CharacteristicAndServiceUUID>,
                             private val configurationDescriptorUUID: UUID, private val gatt: BluetoothGatt, private val provider: CharacteristicProvider, private val listener: BleSubscriberListener, private val executor: SingleThreadExecutor) {
    @Volatile
    private var isDead = false
    /**
     * Entries are removed as they are started, so this holds the ones not yet attempted.
     */
    private val leftToSubscribe: ArrayList<CharacteristicAndServiceUUID>
    @Volatile
    private var subscriptionsWentWellAmount: Int = 0

    init {
        // subscribe runs on the caller's thread until the executor hand-off, so an empty queue
        // calls onSubscribed before the constructor returns.
        leftToSubscribe = ArrayList(subscriptions)

        subscribe()
    }

    private fun subscribe() {
        println("BleSubscriber.subscribe")
        // The list is empty here only after every entry's write was reported through
        // onDescriptorWrite, since a failure stops the chain.
        val serviceAndCharUUID = leftToSubscribe.firstOrNull()
        if (serviceAndCharUUID != null) {
            leftToSubscribe.remove(serviceAndCharUUID)
        } else {
            getLogger().verbose("done subscribing =]")
            listener.onSubscribed()
            return
        }
        getLogger().verbose("will ask to subscribeCharacteristic " + serviceAndCharUUID.characteristicUUID)

        subscribeCharacteristic(serviceAndCharUUID)

    }

    private fun subscribeCharacteristic(characteristicAndServiceUUID: CharacteristicAndServiceUUID) {
        executor.execute(object : Runnable {
            override fun run() {
                if (isDead) return


                // A missing characteristic fails the whole run; the remaining entries are not
                // attempted.
                val characteristic = provider.getCharacteristicsIfExist(characteristicAndServiceUUID.characteristicUUID) ?: run {
                    listener.onSubscriptionFailed("didn't find characteristic")
                    return
                }

                //we have found the characteristic. now, subscribe!

                val clientCharacteristicConfigurationDescriptor: BluetoothGattDescriptor? = characteristic.getDescriptor(configurationDescriptorUUID)

                if (clientCharacteristicConfigurationDescriptor == null) {
                    getLogger().error("Subscribe Failed: descriptor is null. characteristic uuid: " + characteristicAndServiceUUID.characteristicUUID)
                    listener.onSubscriptionFailed("null descriptor")
                    return
                }

                // Before API 23, seven counted writes block the eighth: a list of ten gets seven
                // subscriptions, then onSubscriptionFailed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && subscriptionsWentWellAmount >= 7) {
                    getLogger().error("Subscribe Failed: can't continue: LOLLIPOP has reached its characteristics capacity")
                    listener.onSubscriptionFailed("Android OS it too old")
                    return
                }

                // Notification wins when both are supported; the value is only set on the
                // descriptor object here and is sent by writeDescriptor.
                if (clientCharacteristicConfigurationDescriptor.characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    clientCharacteristicConfigurationDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else if (clientCharacteristicConfigurationDescriptor.characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                    clientCharacteristicConfigurationDescriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                } else {
                    getLogger().error("Subscribe failed: no notification bit nor indication bit - char id: " + characteristicAndServiceUUID.characteristicUUID)
                    listener.onSubscriptionFailed("can't listen to characteristic")
                    return
                }

                // Queued as its own task, so a kill in between still stops the write.
                writeDescriptor(clientCharacteristicConfigurationDescriptor, characteristic)

            }
        })
    }

    private fun writeDescriptor(clientCharacteristicConfigurationDescriptor: BluetoothGattDescriptor, characteristic: BluetoothGattCharacteristic) {
        executor.execute(object : Runnable {
            override fun run() {
                if (isDead) return
                // setCharacteristicNotification only enables callbacks on this side; the
                // descriptor write is what asks the remote device to send.
                if (!gatt.setCharacteristicNotification(clientCharacteristicConfigurationDescriptor.characteristic, true)) {
                    getLogger().error("Subscribe Failed: can't turn on notification for " + characteristic.uuid)
                    listener.onSubscriptionFailed("can't turn on notification for characteristic")
                    return
                }

                // True only means the write was started; the chain waits for onDescriptorWrite.
                if (!gatt.writeDescriptor(clientCharacteristicConfigurationDescriptor)) {
                    getLogger().warning("Subscribe Failed: can't write descriptor for " + characteristic.uuid)
                    listener.onSubscriptionFailed("can't write descriptor")
                    return
                }


            }
        })

    }

    /**
     * Expected once per descriptor write; an extra call would count a write and start the next
     * entry early.
     */
    fun onDescriptorWrite() {
        getLogger().verbose("BleSubscriber.onDescriptorWrite")

        executor.execute(object : Runnable {
            override fun run() {
                if (isDead) return
                subscriptionsWentWellAmount++
                subscribe()
            }
        })

    }

    /**
     * Tasks already past their isDead check still finish, including any listener calls they make.
     */
    fun kill() {
        getLogger().verbose("BleSubscriber.kill")
        isDead = true
    }
}
