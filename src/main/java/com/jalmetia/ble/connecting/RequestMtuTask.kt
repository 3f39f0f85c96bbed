/*
 * Moves the connector from WAITING_PAIR to REQUESTING_MTU and starts MTU negotiation with the
 * configured size. If a size is already stored for this connection, it goes straight to the
 * requestor instead of a new request being sent. The requestor is stored on the connector, and its
 * kill-and-clear is registered with makeAnActionWhenStateChanges.
 */
package com.jalmetia.ble.connecting

import com.syroza.logger

class RequestMtuTask(internal val connector: BleConnector) : Runnable {

	override fun run() {
		if (connector.state != BleConnector.State.WAITING_PAIR) {
			logger.warning("requestMtu() ignored - state: ${connector.state}")
			return
		}
		connector.state = BleConnector.State.REQUESTING_MTU
		val gatt = connector.gatt
		if (gatt == null) {
			connector.disconnect("requestMtu - no gatt!")
			return
		}

		val mtu = connector.configuration.mtuSize

		val mtuRequestor = BleMtuRequestor(mtu, connector, connector.executor)
		connector.mtuRequestor = mtuRequestor
		connector.makeAnActionWhenStateChanges { mtuRequestor.kill(); connector.mtuRequestor = null }

		// -1 marks that no MTU value is stored; any other value skips sending a request.
		val mtuFromLastOneTime = connector.mtuFromLastConnection.get()
		if (mtuFromLastOneTime != -1) {
			// we didn't make any request and still got the size from OS
			logger.debug("got mtu from the OS before requesting it: $mtuFromLastOneTime")
			mtuRequestor.onMtuChanged(gatt, mtuFromLastOneTime)
		} else {
			mtuRequestor.requestMtu(gatt)
		}
	}

}
