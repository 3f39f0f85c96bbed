/*
 * Declares a high-importance "running_actions" channel whose tap, dismiss and refresh callbacks do
 * nothing, so its notifications are only cancelled when the user interacts with them.
 */
package com.jalmetia.lib_notifications

import android.content.Context
import android.os.Bundle

class ForegroundServicesNotificationHandler(context: Context) : PushNotificationHandler(
        context,
        channelId = "running_actions",
        channelImportance = PushNotificationHandler.Importance.HIGH,
        channelName = "Running Actions",
        channelDescription = "running actions",
) {
    override fun onNotificationTapped(context: Context, notificationId: Int, data: Bundle?) {
    }

    override fun onNotificationDismissed(context: Context, notificationId: Int, data: Bundle?) {
    }

    override fun refresh() {
    }
}
