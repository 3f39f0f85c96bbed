package com.jalmetia.syncDocs.console

import java.io.Serializable

/**
 * State change entry
 *
 * @param id         object ID
 * @param timestamp  milliseconds from creation of entry
 * @param value      entry value
 * @param name       state name e.g. Wifi, Battery, etc.
 */
data class MyMeState(
        private var id: String = "",
        private var timestamp: Long = 0,
        private var value: String = "",
        private var name: String = ""
) : Serializable
