package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGatt
import com.syroza.logger
import com.jalmetia.ble.connecting.BleConnector.State.*
import java.util.concurrent.TimeUnit

internal class DiscoverServicesTask(
    private val connector: BleConnector,
    private val gatt: BluetoothGatt,
) : Runnable {
    override fun run() {
        if (connector.state != REQUESTING_MTU && connector.state != DISCOVERING_SERVICES) {
            // state must be REQUESTING-MTU, because discoverServices() should be called
            // from onMtuChanged after requesting mtu from mtuRequestor.
            // the other option is DISCOVERING-SERVICES - the second time discoverServices() called
            logger.warning("discoverServices() - ignored, state: ${connector.state}")
            return
        }

        // getAndIncrement returns the count before this call, so the first three calls (0, 1, 2)
        // proceed and the fourth (3) disconnects. The counter grows even on rejected calls.
        val amountOfTries = connector.amountOfTriesToDiscoverServices.getAndIncrement()
        // Set before the limit check, so a retry arriving in DISCOVERING_SERVICES passes the state
        // guard above.
        connector.state = DISCOVERING_SERVICES
        if (amountOfTries >= 3) {
            connector.disconnect("too many times invoked discoverServices() without success")
            return
        }

        // Thread.sleep blocks whichever thread runs this runnable for the full second.
        if (connector.isXiaomi) {
            // xiaomi devices get a short delay before discovering services
            Thread.sleep(1000)
        }

        connector.makeAnActionIfTooLongOnState(30, TimeUnit.SECONDS) {
            // only disconnect if no newer discover attempt has started since this one
            if (connector.amountOfTriesToDiscoverServices.get() == amountOfTries + 1) {
                connector.disconnect("too long waiting for discover services to happen")
            }
        }

        gatt.discoverServices()
    }
}
