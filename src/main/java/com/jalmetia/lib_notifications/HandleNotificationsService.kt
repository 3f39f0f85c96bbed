/*
 * Receives the intents that NotificationHelper attaches to notifications for dismiss, tap and
 * action-button presses. Each intent carries a notification id and an optional data bundle. The
 * service cancels that notification, then forwards the event to PushNotificationsManagerLib
 * according to the intent action. For action buttons, the action id is the text after the slash in
 * the action string. Work runs on IntentService's worker thread.
 */
package com.jalmetia.lib_notifications

import android.app.IntentService
import android.content.Intent
import com.syroza.getLogger

class HandleNotificationsService : IntentService("HandleNotificationsService") {

    companion object {
        /**
         * For example, id "save" gives "notification_manager_lib.action.TAP_ACTION/save".
         */
        fun createActionKeyForNotificationAction(actionId: String) = "notification_manager_lib.action.TAP_ACTION/$actionId"
        /**
         * Takes only the segment after the first slash, so "…/a/b" yields "a"; a key without a
         * slash yields null.
         */
        fun extractActionIdForNotificationAction(actionKey: String) = actionKey.split("/").let { if (it.size > 1) it[1] else null }
    }

    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            val notificationId = it.getIntExtra("notification_manager_lib.extra.NOTIFICATION_ID", Int.MIN_VALUE)
            // Int.MIN_VALUE marks a missing extra, and such intents are ignored.
            if (notificationId == Int.MIN_VALUE) return
            val notificationData = it.getBundleExtra("notification_manager_lib.extra.NOTIFICATION_DATA")
            // Used only in the log; for an action-button key this is "TAP_ACTION/<id>".
            val notificationAction = it.action?.split(".")?.lastOrNull()
            getLogger().verbose(
                "will handle user's interaction with push-notification (notification id: $notificationId, action: $notificationAction"
            )

            // Cancels before dispatch, so dismiss, tap and action presses all remove the
            // notification.
            getNotificationManager().cancel(notificationId)
            intent.action?.let { action ->
                when (action) {
                    "notification_manager_lib.action.DISMISS" -> {
                        PushNotificationsManagerLib.onNotificationDismissed(this, notificationId, notificationData)
                        return
                    }

                    "notification_manager_lib.action.TAP" -> {
                        PushNotificationsManagerLib.onNotificationTapped(this, notificationId, notificationData)
                        return
                    }
                    else -> {}
                }
            }

            val actionKey = intent.action
            // Reached only when the action matched neither the DISMISS nor the TAP string exactly.
            if (actionKey != null && isTapAction(actionKey)) {
                    extractActionIdForNotificationAction(actionKey)?.also { actionId ->
                        PushNotificationsManagerLib.onNotificationActionTapped(
                            this,
                            notificationId,
                            actionId,
                            notificationData
                        )
                    }

            }
        }
    }

    private fun isTapAction(action: String) =
            action.startsWith("notification_manager_lib.action.TAP_ACTION")
}
