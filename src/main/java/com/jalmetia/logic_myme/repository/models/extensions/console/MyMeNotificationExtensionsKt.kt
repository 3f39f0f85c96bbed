/*
 * Maps a notification's code to the matching MyMeNotificationTypes entry, or to null when no entry
 * matches.
 */
@file:JvmName("MyMeNotificationExtensionsKt")

package com.jalmetia.logic_myme.repository.models.extensions.console

import com.jalmetia.syncDocs.console.MyMeNotification

val MyMeNotification.type : MyMeNotificationTypes?
    get() {
        val code = this.code
        return MyMeNotificationTypes.values().find { it.code == code }
    }
