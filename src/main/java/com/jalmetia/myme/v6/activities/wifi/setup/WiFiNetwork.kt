/*
 * Holds one scanned Wi-Fi network with its name, encryption, strength and connection state, and is
 * Serializable so it can be passed whole.
 */
package com.jalmetia.myme.v6.activities.wifi.setup

import com.zennotor.model.ARMWifiScanResultEventResults

import java.io.Serializable

data class WiFiNetwork(
    val ssid: String?,
    val encrypted: ARMWifiScanResultEventResults.EncryptionEnum?,
    val strength: Int,
    val connectingState: State
) : Serializable {
    /**
     * Priorities run from 0 for CONNECTED up to 3 for IDLE, in declaration order.
     */
    enum class State(val sortPriority: Int) {
        CONNECTED(0),
        CONNECTING(1),
        KNOWN_IDLE(2),
        IDLE(3)
    }
}
