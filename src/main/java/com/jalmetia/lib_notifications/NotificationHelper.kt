/*
 * Builds notifications for a single channel. Every builder gets dismiss, tap and per-action
 * PendingIntents aimed at HandleNotificationsService. Each intent carries the notification id and
 * an optional data bundle, so the service can cancel the notification and route the event.
 * Notification ids, the global allow flag and the preference store come from
 * PushNotificationsManagerLib, with ids scoped by this channel id.
 */
package com.jalmetia.lib_notifications

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceDataStore
import com.syroza.getLogger

class NotificationHelper(val context: Application, private val channelId: String) {

    fun notificationManager(): NotificationManager = context.getNotificationManager()

    /**
     * Id allocation is delegated to the library, keyed by this helper's channel.
     */
    fun newNotificationId() = PushNotificationsManagerLib.newNotificationId(channelId)
    fun registerNotificationId(notificationId: Int) = PushNotificationsManagerLib.register(notificationId, channelId)

    /**
     * Returns a builder with the dismiss, tap and action intents already set; the caller adds
     * content and posts it under the same notificationId.
     */
    fun notificationBuilder(
        notificationId: Int,
        data: Bundle? = null,
        actions: List<NotificationActionData> = listOf(),
    ): NotificationCompat.Builder = NotificationCompat.Builder(context, channelId).apply {
        // dismiss action
        setDeleteIntent(getPendingIntentBase().apply {
            action = "notification_manager_lib.action.DISMISS"
            putExtra("notification_manager_lib.extra.NOTIFICATION_ID", notificationId)
            data?.let { putExtra("notification_manager_lib.extra.NOTIFICATION_DATA", it) }
        }.let {
            // The requestCode is the notification id, and PendingIntents match on action plus
            // request code but not extras. The different action strings keep the dismiss, tap and
            // button intents of one notification apart. FLAG_UPDATE_CURRENT replaces the extras of
            // an earlier intent with the same id and action.
            PendingIntent.getService(context, notificationId, it, PendingIntent.FLAG_UPDATE_CURRENT)
        })
        // tap action
        setContentIntent(getPendingIntentBase().apply {
            action = "notification_manager_lib.action.TAP"
            putExtra("notification_manager_lib.extra.NOTIFICATION_ID", notificationId)
            data?.let { putExtra("notification_manager_lib.extra.NOTIFICATION_DATA", it) }
        }.let {
            PendingIntent.getService(context, notificationId, it, PendingIntent.FLAG_UPDATE_CURRENT)
        })

        actions.forEach { action ->
            getPendingIntentBase().apply {
                // The action id is embedded in the action string because that string, not the
                // extras, separates one button's PendingIntent from another's.
                this.action = HandleNotificationsService.createActionKeyForNotificationAction(action.id)
                putExtra("notification_manager_lib.extra.NOTIFICATION_ID", notificationId)
                data?.let { putExtra("notification_manager_lib.extra.NOTIFICATION_DATA", it) }
            }.let {
                this.addAction(action.icon, action.title, PendingIntent.getService(context, notificationId, it, PendingIntent.FLAG_UPDATE_CURRENT))
                getLogger().debug("CREATED ACTION $action")
            }
        }
    }

    private fun getPendingIntentBase() = Intent(context, HandleNotificationsService::class.java)

    /**
     * Re-read from the library on each access, not cached.
     */
    val isGloballyAllowedSendingNotifications: Boolean get() = PushNotificationsManagerLib.isGloballyAllowed()

    val sp: PreferenceDataStore get() = PushNotificationsManagerLib.sp
    /**
     * The same key for every channel's helper.
     */
    val keyDependencyGloballyAllowedNotifications get() = "notifications.globally_allowed"
}

/**
 * The system's NotificationManager for this context.
 */
fun Context.getNotificationManager(): NotificationManager =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
