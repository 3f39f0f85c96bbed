/*
 * Runs the ping-read step of the connector's state sequence. It acts only from SETTING_ARM_TIME,
 * moves to PINGING_READ, and reads the configured ping characteristic. It then starts subscribing
 * if the read returns a characteristic and a gatt exists, and disconnects otherwise.
 */
package com.jalmetia.ble.connecting

import com.syroza.logger

class PingReadTask(private val owner: BleConnector) : Runnable {
    override fun run() {
        if (owner.state != BleConnector.State.SETTING_ARM_TIME) {
            logger.warning("ping read - ignored - state: ${owner.state}")
            return
        }

        // The state changes before the read is issued, so a second run of this task finds
        // PINGING_READ and is ignored by the check above.
        owner.state = BleConnector.State.PINGING_READ
        val characteristic = owner.configuration.ping.characteristicUUID
        owner.readCharacteristic(characteristic) { characteristic ->
            if (characteristic == null) {
                owner.disconnect("pingRead - can't read characteristic")
                return@readCharacteristic
            }
            val gatt = owner.gatt
            if (gatt != null) {
                // A gatt is needed to begin subscribing, so a missing one ends the connection
                // instead.
                owner.startSubscribing(gatt)
            } else {
                logger.error("pingRead - can't go to next state: no gatt!")
                owner.disconnect("pingRead no gatt")
            }
        }
    }
}
