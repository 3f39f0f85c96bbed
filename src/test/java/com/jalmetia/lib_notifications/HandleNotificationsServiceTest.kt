/*
 * Checks that HandleNotificationsService routes a notification's action button, tap and dismiss to
 * the PushNotificationHandler registered for the channel that built it, and that the notification
 * is then gone. Two RecordingHandlers are registered through PushNotificationsManagerLib.use.
 * NotificationHelper for the people channel builds a notification with a data Bundle and one
 * action. Robolectric replays each of its PendingIntents into the service.
 */
package com.jalmetia.lib_notifications

import android.content.Context
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class HandleNotificationsServiceTest {

    /**
     * Passes its channel string as every text argument of the base class. It keeps each event as a
     * string, so both order and content can be compared.
     */
    private class RecordingHandler(context: Context, channel: String) :
        PushNotificationHandler(context, channel, Importance.DEFAULT, channel, channel) {
        val events = mutableListOf<String>()
        override fun refresh() {}
        override fun onNotificationTapped(context: Context, notificationId: Int, data: Bundle?) {
            events += "tap $notificationId ${data?.getString("person")}"
        }
        override fun onNotificationDismissed(context: Context, notificationId: Int, data: Bundle?) {
            events += "dismiss $notificationId"
        }
        override fun onNotificationActionTapped(context: Context, notificationId: Int, actionId: String, data: Bundle?) {
            events += "action $notificationId $actionId"
        }
    }

    @Test
    fun tapsAndButtonsReachTheHandlerOfTheNotificationsChannelAndCancelIt() {
        val app = RuntimeEnvironment.getApplication()
        val people = RecordingHandler(app, "people")
        val other = RecordingHandler(app, "other")
        PushNotificationsManagerLib.use(people).use(other)

        val helper = NotificationHelper(app, "people")
        val id = helper.newNotificationId()
        val notification = helper.notificationBuilder(
            id, Bundle().apply { putString("person", "p1") },
            listOf(NotificationActionData("remind", "Remind me", android.R.drawable.ic_dialog_info))
        ).setSmallIcon(android.R.drawable.ic_dialog_info).build()
        helper.notificationManager().notify(id, notification)

        // savedIntent is the Intent each PendingIntent wraps. handleIntent runs it through the
        // service at once, in the order action, tap, dismiss.
        Robolectric.buildIntentService(HandleNotificationsService::class.java, shadowOf(notification.actions[0].actionIntent).savedIntent).handleIntent()
        Robolectric.buildIntentService(HandleNotificationsService::class.java, shadowOf(notification.contentIntent).savedIntent).handleIntent()
        Robolectric.buildIntentService(HandleNotificationsService::class.java, shadowOf(notification.deleteIntent).savedIntent).handleIntent()

        assertEquals(listOf("action $id remind", "tap $id p1", "dismiss $id"), people.events)
        // The other channel's handler must see nothing, even though it was registered too.
        assertEquals(emptyList<String>(), other.events)
        // Nothing is left posted after the three intents, so handling them cancelled the
        // notification.
        assertEquals(0, shadowOf(helper.notificationManager()).allNotifications.size)
    }
}
