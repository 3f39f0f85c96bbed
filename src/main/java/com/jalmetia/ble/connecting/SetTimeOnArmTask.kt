/*
 * Runs the arm-time step. From DISCOVERING_SERVICES it moves to SETTING_ARM_TIME, syncs the
 * peripheral clock if configured, then hands over to pingRead or disconnects on failure. When the
 * newer time characteristic exists, it writes two time-and-timezone packets. Otherwise it reads
 * the arm's clock and rewrites it only when it has drifted. All results arrive in characteristic
 * callbacks, where a null argument means the operation failed.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGattCharacteristic

import com.syroza.logger
import com.jalmetia.ble.parser.BlePacketsParser

import java.util.concurrent.TimeUnit

internal class SetTimeOnArmTask(private val connector: BleConnector) : Runnable {

	override fun run() {
		if (connector.state != BleConnector.State.DISCOVERING_SERVICES) {
			logger.warning("setTimeOnArm - ignored - current state ${connector.state}")
			return
		}
		connector.state = BleConnector.State.SETTING_ARM_TIME
		// Registers a disconnect to run after 30 seconds in this state, which covers callbacks
		// that never arrive.
		connector.makeAnActionIfTooLongOnState(30, TimeUnit.SECONDS) { connector.disconnect("took too much time to set arm time") }

		if (!connector.configuration.shouldSetTime) {
			connector.pingRead()
			return
		}

		// if the new time characteristic exists - send the time with tz, both with and without seconds
		// if not:
		// - read the current arm time.
		// - if it differs from the phone time by more than 5 sec then set it (current, without tz)
		// - else just do nothing
		if (connector.getCharacteristicsIfExist(connector.configuration.newTimeChannel.characteristicUUID, true) != null) {
			// Both write callbacks share these flags. The outcome is judged only in the second
			// callback, so a first write whose callback has not yet run counts as failed.
			var setWithoutSecondsSucceeded = false
			var setWithSecondsSucceeded = false

			connector.writeCharacteristic(connector.configuration.newTimeChannel.characteristicUUID, BlePacketsParser.buildTimeAndTimezonePacket(false)) { characteristic: BluetoothGattCharacteristic? ->
				if (characteristic != null) {
					logger.special("time with tz was changed - w/o seconds")
					setWithoutSecondsSucceeded = true
				} else {
					logger.warning("CONFIG TIME FAILED - error writing tz characteristic(w/o seconds)!")
				}
			}

			connector.writeCharacteristic(connector.configuration.newTimeChannel.characteristicUUID, BlePacketsParser.buildTimeAndTimezonePacket(true)) { characteristic: BluetoothGattCharacteristic? ->
				if (characteristic != null) {
					logger.special("time with tz was changed - with seconds")
					setWithSecondsSucceeded = true
				} else {
					logger.warning("CONFIG TIME FAILED - error writing tz characteristic(with seconds)!")
				}

				// Connecting continues if either packet was written; only both failing leads to a
				// disconnect.
				if (!setWithSecondsSucceeded && !setWithoutSecondsSucceeded) {
					logger.error("Failed to set time both with and w/o seconds")
					connector.disconnect("CONFIG TIME FAILED - error writing tz characteristic!")
				} else {
					connector.pingRead()
				}

			}
		} else {
			connector.readCharacteristic(connector.configuration.timeChannel.characteristicUUID) { characteristic: BluetoothGattCharacteristic? ->

				if (characteristic == null) {
					connector.disconnect("CONFIG TIME FAILED - could not read characteristic")
				} else {

					// The arm stores seconds as an unsigned 32-bit value at offset 0, and
					// multiplying by 1000 gives milliseconds to compare with the phone clock. For
					// example, an arm value of 100 s against a phone time of 107000 ms gives a
					// diff of 7000, which is above 5000, so the time is rewritten.
					val armTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0).toLong() * 1000
					val curTime = System.currentTimeMillis()
					val diff = Math.abs(armTime - curTime)
					if (diff > 5000) {
						// set current time, if the difference is more than 5 seconds.
						connector.writeCharacteristic(connector.configuration.timeChannel.characteristicUUID, BlePacketsParser.buildCurrentTimePacket()) { written: BluetoothGattCharacteristic? ->
							if (written != null) {
								logger.special("time was changed")
								connector.pingRead()
							} else {
								logger.error("CONFIG TIME FAILED - error writing characteristic!")
								connector.disconnect("CONFIG TIME FAILED - error writing characteristic!")
							}
						}
					} else {
						logger.special("ARM Time is accurate")
						connector.pingRead()
					}
				}
			}
		}
	}
}
