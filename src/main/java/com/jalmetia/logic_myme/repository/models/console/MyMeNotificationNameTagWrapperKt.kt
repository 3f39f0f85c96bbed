/*
 * Wraps a notification in a MyMeNotificationNameTagWrapper, using it as the initial value.
 */
@file:JvmName("MyMeNotificationNameTagWrapperKt")

package com.jalmetia.logic_myme.repository.models.console

import com.jalmetia.syncDocs.console.MyMeNotification

fun MyMeNotification.wrapAsNameTagNotification(): MyMeNotificationNameTagWrapper {
    return MyMeNotificationNameTagWrapper(this)
}
