package com.jalmetia.ble.multiProcess

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syroza.logger

/**
 * Declared in the main process. BgBleService sends it an explicit broadcast before each value it
 * reports, so that a main process that was killed is started again (BleInitContentProvider then
 * sets BLE up) and gets the broadcast that follows.
 */
class AwakeMainProcessReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        logger.verbose("main process awake")
    }
}
