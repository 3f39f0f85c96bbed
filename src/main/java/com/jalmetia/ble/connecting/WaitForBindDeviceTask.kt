/*
 * From CONNECTING, moves to WAITING_PAIR and starts a BlePairingWorkerOrListener for the device.
 * Once the first PAIRED state is emitted, it calls requestMtu on the connector executor.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothGatt

import com.syroza.logger

import io.reactivex.schedulers.Schedulers

internal class WaitForBindDeviceTask(private val connector: BleConnector,
										 private val gatt: BluetoothGatt) : Runnable {

	override fun run() {
		if (connector.state != BleConnector.State.CONNECTING) {
			logger.warning("can't waitForBindDevice() - expected state: CONNECTING, actual state: ${connector.state}")
			return
		}
		connector.state = BleConnector.State.WAITING_PAIR

		val pairingWorker = BlePairingWorkerOrListener(connector.context, gatt.device, connector.executor, false)
		connector.makeAnActionWhenStateChanges { pairingWorker.kill() }
		// take(1) ends the stream after pairing is seen. The subscription is kept in bag, and the
		// worker's kill is registered with makeAnActionWhenStateChanges.
		connector.bag.add(pairingWorker.stateRx
				.filter(PairedStatePredicate).take(1)
				.observeOn(Schedulers.from(connector.executor))
				.subscribe {
					connector.requestMtu()
				})
	}
}
