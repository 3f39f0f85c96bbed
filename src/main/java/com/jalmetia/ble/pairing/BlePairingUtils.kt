/*
 * Removes a Bluetooth device's bond by calling its removeBond method through reflection, holding a
 * caller-supplied lock; any exception is logged and swallowed, never rethrown.
 */
package com.jalmetia.ble.pairing

import android.bluetooth.BluetoothDevice
import com.syroza.logger

fun BluetoothDevice.reflectDeleteBondInformation(lock: Any) {
    synchronized(lock) {
        try {
            logger.verbose("deleting connection... (removeBond) TID: ${android.os.Process.myTid()}")
            val unpairMethod = this::class.java.getMethod("removeBond")

            unpairMethod.invoke(this)
        } catch (e: Exception) {
            logger.error("error during reflectDeleteBondInformation()", e)
        }
    }
}
