/*
 * Keeps one process-wide registry of notification handlers and routes notification events to them
 * by channel. Set-up runs through with(), use() and withForegroundServicesHelp(), each returning
 * the singleton so calls can be chained. Every id handed out by newNotificationId() is recorded
 * against a channel id. Dismiss, tap and action events look up that channel and call every handler
 * whose channelId matches it. A global on/off flag lives in the PreferenceDataStore given to
 * with(), and a ready-made switch preference edits it.
 */
package com.jalmetia.lib_notifications

import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.preference.PreferenceDataStore
import androidx.preference.SwitchPreferenceCompat
import java.util.concurrent.atomic.AtomicInteger

object PushNotificationsManagerLib {

    /**
     * Must be set through with() before isGloballyAllowed, setGloballyAllowed or
     * globalNotificationsPreference run, or reading it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var sp: PreferenceDataStore

    /**
     * Starts at 0 and is read with incrementAndGet, so the first id handed out is 1.
     */
    private val idGenerator = AtomicInteger(0)

    private val handlers = arrayListOf<PushNotificationHandler>()

    /**
     * Maps each issued or registered notification id to its channel id; the event methods below
     * use it to pick handlers.
     */
    private val channeldByNotificationId = mutableMapOf<Int, String>()

    private var foregroundServicesHandler: ForegroundServicesNotificationHandler? = null

    fun with(sp: PreferenceDataStore): PushNotificationsManagerLib {
        this.sp = sp
        return PushNotificationsManagerLib
    }

    /**
     * Builds the foreground-service handler, keeps it for the two foreground-service lookups
     * below, and registers it like any other handler through use().
     */
    fun withForegroundServicesHelp(context: Context) = ForegroundServicesNotificationHandler(context)
            .also {
                this.foregroundServicesHandler = it
                use(it)
            }
            .let {
                PushNotificationsManagerLib
            }


    fun use(handler: PushNotificationHandler) = handler
            .also {
                this.handlers.add(handler)
                //create notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channels exist only from Android O (API 26). On older versions the handler
                    // is still stored, but no channel is created.
                    NotificationChannel(it.channelId, it.channelName, it.channelImportance.value)
                            .apply {
                                description = it.channelDescription
                            }
                            .let {
                                handler.helperInternal.notificationManager().createNotificationChannel(it)
                            }
                }
            }
            .let {
                PushNotificationsManagerLib
            }

    /**
     * Uses the foreground-service handler's channel when one was set through
     * withForegroundServicesHelp.
     */
    fun newNotificationIdForForegroundService() = newNotificationId(foregroundServicesHandler?.channelId ?: "")

    fun getForegroundServicesNotificationChannelId(): String = foregroundServicesHandler?.channelId ?: ""

    internal fun newNotificationId(channelId: String): Int {
        var notificationId: Int
        // Skips ids already in the map. For example, if register() stored 2 while the generator is
        // at 1, this call returns 3.
        do {
            notificationId = idGenerator.incrementAndGet()
        } while (channeldByNotificationId[notificationId] != null)
        register(notificationId, channelId)
        return notificationId
    }

    /**
     * Overwrites any channel already recorded for the same id.
     */
    internal fun register(notificationId: Int, channelId: String) {
        channeldByNotificationId[notificationId] = channelId
    }


    internal fun onNotificationDismissed(context: Context, id: Int, payload: Bundle?) {
        // Every handler sharing the recorded channel is called, in registration order.
        handlers.filter {
            it.channelId == channeldByNotificationId[id]
        }.forEach {
            it.onNotificationDismissed(context, id, payload)
        }
    }

    internal fun onNotificationTapped(context: Context, id: Int, payload: Bundle?) {
        handlers.filter {
            it.channelId == channeldByNotificationId[id]
        }.forEach {
            it.onNotificationTapped(context, id, payload)
        }
    }

    internal fun onNotificationActionTapped(context: Context, id: Int, actionId: String, payload: Bundle?) {
        handlers.filter {
            it.channelId == channeldByNotificationId[id]
        }.forEach {
            it.onNotificationActionTapped(context, id, actionId, payload)
        }
    }

    /**
     * Reads true until a value has been stored.
     */
    internal fun isGloballyAllowed() = sp.getBoolean("notifications.globally_allowed", true)
    internal fun setGloballyAllowed(globallyAllowed: Boolean) = sp.putBoolean("notifications.globally_allowed", globallyAllowed)

    fun globalNotificationsPreference(context: Context): SwitchPreferenceCompat {
        return SwitchPreferenceCompat(context).apply {
            key = "notifications.globally_allowed"
            title = "Allow Notifications"
            summaryOn = "Receive all notifications from MyMe"
            summaryOff = "Will not receive notifications from MyMe."
            // The switch reads and writes the same key in sp, so its state matches
            // isGloballyAllowed().
            preferenceDataStore = sp
            isIconSpaceReserved = false
            setDefaultValue(true)
            // The change is accepted only for a Boolean on this key. The new value is stored, then
            // each handler refreshes so it can react to the new setting.
            setOnPreferenceChangeListener { preference, newValue ->
                if (newValue is Boolean && preference.key == "notifications.globally_allowed") {
                    setGloballyAllowed(newValue)
                    handlers.forEach {
                        it.refresh()
                    }
                    true
                } else {
                    false
                }
            }
        }

    }
}
