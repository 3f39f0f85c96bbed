/*
 * Models the states of a link to the arm, from no Bluetooth through scanning, connecting and
 * verifying to success or failure, as a serializable sealed hierarchy. Most states are singletons;
 * needsUpgrade carries a mismatch's fields, and error carries a message that it logs as a warning
 * when constructed. name comes from the runtime class, and displayString maps each state to a
 * short label.
 */
package com.zaldevio

import com.syroza.logger
import java.io.Serializable

sealed class ConnectionResult : Serializable {
    object undefined : ConnectionResult()
    object noBluetooth : ConnectionResult()
    object bluetoothOn : ConnectionResult()
    object armNotScanned : ConnectionResult()
    object armScannedBeforeConnect : ConnectionResult()
    object armBtnPressed : ConnectionResult()
    object armConnecting : ConnectionResult()
    object armConnectedBeforeHandshake : ConnectionResult()
    object needsEmail : ConnectionResult()
    object needsVerification : ConnectionResult()
    object wrongKey : ConnectionResult()
    data class needsUpgrade(
        override val armVersion: String,
        override val phoneVersion: String,
        override val apiName: String,
        override val mismatchType: ApiMismatchType,
        override val mymeCanUpdate: Boolean
    ) : ConnectionResult(), ApiMismatch {
        /**
         * Copies each field from any ApiMismatch, such as ApiValidator's mismatch result, so a
         * validation outcome converts directly into a connection state.
         */
        constructor(apiMismatch: ApiMismatch) : this(
            apiMismatch.armVersion,
            apiMismatch.phoneVersion,
            apiMismatch.apiName,
            apiMismatch.mismatchType,
            apiMismatch.mymeCanUpdate
        )
    }
    object success : ConnectionResult()
    data class error(val error: String) : ConnectionResult() {
        init {
            // Logging runs in init, so each construction logs once, including instances made
            // through the data class copy.
            logger.warning(error)
        }
    }

    /**
     * Uses the runtime class's simple name, so success gives "success" and toString then gives
     * "ConnectionResult.success".
     */
    val name
        get() = javaClass.simpleName

    override fun toString() = "ConnectionResult.${name}"

    /**
     * The when has no else branch, so a new subtype without a label here fails to compile.
     */
    val displayString
        get() = when (this) {
            is undefined -> "Disconnected"
            is noBluetooth -> "Disconnected"
            is bluetoothOn -> "Scanning"
            is armNotScanned -> "Scanning"
            is armScannedBeforeConnect -> "Found MyMe"
            is armBtnPressed -> "Connecting Bluetooth"
            is armConnecting -> "Connecting"
            is armConnectedBeforeHandshake -> "Verifying"
            is needsEmail -> "Verifying"
            is needsVerification -> "Verifying"
            is wrongKey -> "Error"
            is needsUpgrade -> "Error"
            is error -> "Error"
            is success -> "Connected"
        }
}
