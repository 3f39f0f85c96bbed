package com.jalmetia.ble.customLog

import android.content.Context
import com.syroza.FileLogger
import com.syroza.FilterLogger
import com.syroza.getLogger
import java.io.File

/**
 * Both use and useSpecial get the same filter, so records from either path reach ble.log only from
 * ble* files.
 */
class BleLogger(context: Context) {
    private val fileLogger = FileLogger(context.applicationContext, "ble.log", false, false)

    val bleLogsFile: File
        get() = fileLogger.mainLogFile


    init {
        // only records coming from ble* source files go to the ble log
        val filterLogger = FilterLogger(fileLogger) {
            it.filename.startsWith("ble", true)
        }
        getLogger().use(filterLogger)
        getLogger().useSpecial(filterLogger)
    }

}
