package com.jalmetia.syncDocs.console

import java.io.Serializable

/**
 * Log entry
 *
 * @param id         object ID
 * @param timestamp  milliseconds from creation of entry
 * @param value      log entry value
 */
data class MyMeLog(
        private var id: String = "",
        private var timestamp: Long = 0,
        private var value: String = ""
) : Serializable
