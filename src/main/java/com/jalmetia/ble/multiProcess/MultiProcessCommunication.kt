/*
 * Shared setup for passing data between processes. It provides a Gson instance that writes nulls
 * and leaves HTML characters unescaped. It also lists the broadcast actions sent from the
 * background process to the main one.
 */
package com.jalmetia.ble.multiProcess

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object MultiProcessCommunication {
    val gson: Gson = GsonBuilder().apply {
        disableHtmlEscaping()
        serializeNulls()
    }.create()

    object Actions {
        object BgToMain {
            /**
             * RemoteBleCommunicator registers its receiver for every action in this list.
             */
            val ALL = listOf(
                    "com.jalmetia.ble.INFO_CURRENT_SERVICE_ID",
                    "com.jalmetia.ble.PERIPHERAL_BLE_STATE_CHANGED",
                    "com.jalmetia.ble.MTU_CHANGED",
                    "com.jalmetia.ble.RSSI_UPDATE",
                    "com.jalmetia.ble.PERIPHERAL_TOO_FAR",
                    "com.jalmetia.ble.WRITE_CHARACTERISTIC_RESPONSE",
                    "com.jalmetia.ble.READ_CHARACTERISTIC_RESPONSE",
                    "com.jalmetia.ble.CHARACTERISTIC_VALUE_CHANGED",
                    "com.jalmetia.ble.LOG_FILE_CREATED"
            )
        }
    }
}
