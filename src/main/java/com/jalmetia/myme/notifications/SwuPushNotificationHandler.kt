/*
 * Posts a notification when the software version reported by the system differs from the last
 * version stored in shared preferences. The subscription starts in init on the computation
 * scheduler and is added to the caller's CompositeDisposable, so disposing that bag ends it.
 * refresh never resubscribes; it only clears a posted notification once notifications are no
 * longer allowed. The stored version is updated after every differing emission, whether or not a
 * notification was posted.
 */
package com.jalmetia.myme.notifications

import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceGroup
import com.syroza.getLogger
import com.jalmetia.lib_notifications.PushNotificationHandler
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SwuPushNotificationHandler(context: Context, bag: CompositeDisposable) : PushNotificationHandler(context, "software_upgrade",
    Importance.DEFAULT, "Software Upgrade", "software version was upgraded") {

    init {
        getHelper().registerNotificationId(NOTIFICATION_SOFTWARE_UPDATED)

        SystemLogic.getInstance().softwareVersionRx
            .observeOn(Schedulers.computation())
            .filter{it != lastVersion}
            .subscribe({newVersion ->
                getLogger().debug("Last version is - $lastVersion. it is $newVersion")
                fireNotification(newVersion)
                // Saved even when fireNotification returned early, so a version seen while
                // notifications were off is not announced later.
                lastVersion = newVersion
            }).disposedBy(bag)
    }

    /**
     * No backing field: each read and write goes straight to preferences, so the value survives
     * restarts and init can use it before this declaration.
     */
    private var lastVersion : String?
        get() = getHelper().sp.getString(SOFTWARE_UPGRADE__LAST_VERSION, null)
        set(value) = getHelper().sp.putString(SOFTWARE_UPGRADE__LAST_VERSION, value)

    private fun fireNotification(newVersion: String)  {

        if (!canShowNotifications) {
            return
        }

        val builder = getHelper().notificationBuilder(NOTIFICATION_SOFTWARE_UPDATED)
            .setContentTitle("MyMe version was updated")
            .setContentText("MyMe version updated to $newVersion")
            .setSmallIcon(R.drawable.ic_system_update_black_24dp)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(getHelper().context, R.color.colorPrimaryDark))
            .setDefaults( NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)

        getHelper().notificationManager().notify(NOTIFICATION_SOFTWARE_UPDATED, builder.build())

    }

    override fun onNotificationDismissed(context: Context, id: Int, bundle: Bundle?) {

    }

    /**
     * Nothing extra is needed here, because setAutoCancel(true) removes the notification when it
     * is tapped.
     */
    override fun onNotificationTapped(context: Context, id: Int, bundle: Bundle?) {

    }

    private fun cancelNotification() {
        getHelper().notificationManager().cancel(NOTIFICATION_SOFTWARE_UPDATED)
    }

    /**
     * The subscription keeps running while disabled and fireNotification checks the toggle for
     * each version, so nothing needs restarting here.
     */
    override fun refresh() {
        if (!canShowNotifications) {
            cancelNotification()
        }
    }

    private val canShowNotifications: Boolean
        get() = getHelper().sp.getBoolean(NOTIFICATIONS_SWU_ENABLED__TOGGLE, true)
            && getHelper().isGloballyAllowedSendingNotifications

    fun buildPreferences(context: Context, screen: PreferenceGroup) {
        CheckBoxPreference(context).apply {
            key = NOTIFICATIONS_SWU_ENABLED__TOGGLE
            title = "Version Updates"
            summaryOn = "Notify me when MyMe was updated"
            summaryOff = "Notify me when MyMe was updated"
            preferenceDataStore = getHelper().sp

            isIconSpaceReserved = false
            setDefaultValue(true)
        }.also {
            screen.addPreference(it)

            it.dependency = getHelper().keyDependencyGloballyAllowedNotifications
            // The listener runs before the preference persists the new value, so the value is
            // written first to let refresh read it. Returning true accepts the change; false
            // rejects anything that is not a Boolean for this key.
            it.setOnPreferenceChangeListener { preference, newValue ->
                val key = NOTIFICATIONS_SWU_ENABLED__TOGGLE

                if (preference.key == key && newValue is Boolean) {
                    getHelper().sp.putBoolean(key, newValue)
                    refresh()
                    true
                } else {
                    false
                }
            }

        }
    }

    companion object {
        private const val NOTIFICATION_SOFTWARE_UPDATED = 8

        private const val SOFTWARE_UPGRADE__LAST_VERSION = "notifications.swu.last_version"

        private const val NOTIFICATIONS_SWU_ENABLED__TOGGLE = "notifications.swu.enabled"
    }

}
