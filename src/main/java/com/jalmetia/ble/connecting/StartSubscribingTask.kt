/*
 * From PINGING_READ, moves to SUBSCRIBING and creates a BleSubscriber for the configured
 * subscribeTo targets and the descriptor UUID. The subscriber is stored on the connector, and its
 * kill-and-clear is registered with makeAnActionWhenStateChanges.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGatt

import com.syroza.logger

import java.util.UUID

internal class StartSubscribingTask(private val connector: BleConnector,
										private val gatt: BluetoothGatt) : Runnable {

	override fun run() {
		if (connector.state != BleConnector.State.PINGING_READ) {
			logger.warning("startSubscribing() - ignored - state: ${connector.state}")
			return
		}
		connector.state = BleConnector.State.SUBSCRIBING

		with(connector.configuration) {
			val subscriber = BleSubscriber(subscribeTo,
					UUID.fromString(configurationDescriptor), gatt,
					connector, connector,
					connector.executor)
			connector.subscriber = subscriber
			connector.makeAnActionWhenStateChanges { subscriber.kill(); connector.subscriber = null }
		}
	}
}
