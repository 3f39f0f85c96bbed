/*
 * From SUBSCRIBING, moves to WAITING_CLEAR_GARBAGE and starts a BleGarbageTimer on the control
 * channel. When the timer's callback fires, the connector is marked CONNECTED, which is the last
 * state these tasks set.
 */
package com.jalmetia.ble.connecting

import com.syroza.Logging
import com.syroza.logger

internal class WaitClearGarbageTask(private val connector: BleConnector) : Runnable {

	override fun run() {
		if (connector.state != BleConnector.State.SUBSCRIBING) {
			logger.warning("waitClearGarbage() - ignored - state: ${connector.state}")
			return
		}
		connector.state = BleConnector.State.WAITING_CLEAR_GARBAGE

		with (connector.configuration) {
			val garbageTimer = BleGarbageTimer(controlChannel.characteristicUUID, connector.adapter) {
				// The timer callback is posted onto the connector executor and checks the state
				// again there, because the state may have changed before it runs. In that case it
				// is only logged.
				connector.executor.execute {
					if (connector.state != BleConnector.State.WAITING_CLEAR_GARBAGE) {
						logger.warning("garbage stopped - ignored - current state ${connector.state}")
					} else {
						// At this point the connection procedure is complete
						connector.state = BleConnector.State.CONNECTED
						logger.logSensitiveData(Logging.Levels.INFO, "connected to mac address ${connector.peripheralMacAddress} :)", "connected to peripheral :)")
					}
				}
			}
			connector.garbageTimer = garbageTimer
			connector.makeAnActionWhenStateChanges { garbageTimer.kill(); connector.garbageTimer = null }
		}
	}
}
