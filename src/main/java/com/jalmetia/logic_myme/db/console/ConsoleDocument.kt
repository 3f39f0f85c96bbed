/*
 * Defines the "system_data" containers document at version "39", which holds three string-keyed
 * containers: logs, notifications and device state. Logs and state are copied with copy(), while
 * notifications use deepCopy(). Only notifications is public, and the other two are reached only
 * through containers().
 */
package com.jalmetia.logic_myme.db.console

import com.google.gson.reflect.TypeToken
import com.jalmetia.db.Container
import com.jalmetia.db.sync.containerBasedDoc.ContainersDocument
import com.jalmetia.syncDocs.console.MyMeLog
import com.jalmetia.syncDocs.console.MyMeNotification
import com.jalmetia.syncDocs.console.MyMeState

class ConsoleDocument : ContainersDocument("system_data", "39"){

    private val logs = Container(
            "logs",
            MyMeLog::class.java,
            { it.copy() },
            object: TypeToken<Map<String, MyMeLog>>(){}.type
    )

    /**
     * This container is publicly readable, unlike logs and deviceState.
     */
    val notifications = Container(
            "notifications",
            MyMeNotification::class.java,
            { it.deepCopy() },
            object: TypeToken<Map<String, MyMeNotification>>(){}.type
    )

    private val deviceState = Container(
            "device_state",
            MyMeState::class.java,
            { it.copy() },
            object: TypeToken<Map<String, MyMeState>>(){}.type
    )

    /**
     * All three containers are listed here, so the base document can reach the private ones as
     * well.
     */
    override fun containers(): List<Container<*>> = listOf(logs, notifications, deviceState)
}
