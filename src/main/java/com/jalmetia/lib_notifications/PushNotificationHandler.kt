/*
 * Base for per-channel notification handlers. A subclass supplies the channel id, importance, name
 * and description, and implements the tap, dismiss and refresh callbacks; action taps have an
 * empty default. Each handler builds a NotificationHelper bound to its channel from the
 * application context. Importance wraps the NotificationManager constants.
 */
package com.jalmetia.lib_notifications

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

/**
 * handler for notifications of type "channelId"
 */
abstract class PushNotificationHandler(context: Context, val channelId: String, val channelImportance: Importance, val channelName: String, val channelDescription: String) {
    /**
     * Renames the generated JVM getter so it does not clash with the explicit getHelper() below.
     */
    @get:JvmName("helper")
    protected val helper = NotificationHelper((context.applicationContext as Application), channelId)

    enum class Importance(internal val value: Int) {
        NONE(NotificationManager.IMPORTANCE_NONE),
        MIN(NotificationManager.IMPORTANCE_MIN),
        LOW(NotificationManager.IMPORTANCE_LOW),
        DEFAULT(NotificationManager.IMPORTANCE_DEFAULT),
        HIGH(NotificationManager.IMPORTANCE_HIGH),
        MAX(NotificationManager.IMPORTANCE_MAX),
    }

    /**
     * Lets library code inside the module reach the protected helper.
     */
    internal val helperInternal get() = helper
    protected fun getHelper() = helper

    abstract fun refresh()

    abstract fun onNotificationTapped(context: Context, notificationId: Int, data: Bundle?)
    abstract fun onNotificationDismissed(context: Context, notificationId: Int, data: Bundle?)
    /**
     * Empty by default, so handlers without action buttons need not override it.
     */
    open fun onNotificationActionTapped(context: Context, notificationId: Int, actionId: String, data: Bundle?) {
    }
}
