/*
 * Runs one connection attempt for the connector. It proceeds only from DISCONNECTED or UNDEFINED,
 * takes the wake lock and sets CONNECTING. It then either reuses an existing gatt or opens a new
 * one, with an autoConnect flag that rotates through autoConnectPattern, and finally arms a
 * 30-second guard on the connector.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothDevice
import android.os.Build
import com.syroza.logger
import com.jalmetia.ble.connecting.BleConnector.State.*
import java.util.concurrent.TimeUnit

internal class ConnectTask(private val connector: BleConnector) : Runnable {
    override fun run() {
        // Any other state makes the connector disconnect instead of connecting again.
        if ((connector.state != DISCONNECTED) && (connector.state != UNDEFINED)) {
            logger.warning("can't connect() - expected state: not-connected, actual state: ${connector.state}")
            connector.disconnect("wrong state")
            return
        }
        connector.wakeLock.acquire()

        connector.state = CONNECTING

        // A true result ends the attempt here, so the MTU reset and the new connectGatt below are
        // skipped.
        if (connector.connectExistingGatt()) return

        connector.mtuFromLastConnection.set(-1)

        // Both lines take the index modulo the pattern size, so it stays in range. For example,
        // with size 2 and index 3, entry 1 is used and the index becomes 0.
        val autoConnect = connector.autoConnectPattern[connector.autoConnectIndex % connector.autoConnectPattern.size]
        connector.autoConnectIndex = (connector.autoConnectIndex + 1) % connector.autoConnectPattern.size

        logger.debug("peripheral.connectGatt [autoConnect: $autoConnect]")
        // The transport parameter only exists from API 23 (M), so older versions use the
        // three-argument overload.
        val gatt =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connector.peripheral.connectGatt(
                    connector.context,
                    autoConnect,
                    connector.gattCallback,
                    BluetoothDevice.TRANSPORT_LE
                )
            } else {
                connector.peripheral.connectGatt(
                    connector.context,
                    autoConnect,
                    connector.gattCallback
                )
            }

        connector.gatt = gatt
        connector.makeAnActionIfTooLongOnState(30, TimeUnit.SECONDS) {
            try {
                gatt.disconnect()
                gatt.close()
            } catch (ex: Exception) {
                logger.warning("exception during try to cancel-connect", ex)
            } finally {
                connector.gatt = null
                connector.state = DISCONNECTED
                connector.onDisconnected()
            }
        }
    }
}
