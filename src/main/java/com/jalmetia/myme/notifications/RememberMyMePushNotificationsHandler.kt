/*
 * Shows a reminder notification while the MyMe is reported far and the charger is not connected,
 * and clears it otherwise. The init block registers the notification id and subscribes at once.
 * refresh drops that subscription and subscribes again only if the feature toggle and the global
 * permission allow it. Each combined emission goes to fireNotification or cancelNotification.
 * fireNotification throttles on an in-memory timestamp, so a reminder is posted at most once per
 * nudge interval while this handler instance lives.
 */
package com.jalmetia.myme.notifications

import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceGroup
import com.jalmetia.lib_notifications.PushNotificationHandler
import com.jalmetia.logic_common.BleLogic
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.extensions.combineLatestWith
import com.jalmetia.myme.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class RememberMyMePushNotificationsHandler(context: Context) : PushNotificationHandler(
    context, "remember_myme",
    Importance.DEFAULT, "Remember MyMe", "Don't forget your MyMe"
) {

    /**
     * Null charger states are dropped, so the non-null assertion in map cannot fail.
     */
    private val chargerConnectedRx = SystemLogic.getInstance().chargerStateRx
        .filter { it.value != null }
        .map { it.value!! }
        .observeOn(AndroidSchedulers.mainThread())

    private var disposable: Disposable? = null

    /**
     * Starts at 0, so the first reminder after construction passes the interval check; as a plain
     * field it resets whenever a new handler is created.
     */
    private var lastNotificationTime = 0L

    init {
        getHelper().registerNotificationId(NOTIFICATION_REMEMBER_MYME)
        disposable = startRxWork()
    }

    override fun refresh() {
        // Disposed first so the old and new subscriptions do not both post and cancel the same
        // notification.
        disposable?.dispose()
        disposable = null

        if (!canShowNotifications) {
            cancelNotification()
            return
        }

        disposable = startRxWork()
    }

    private fun startRxWork(): Disposable {
        val mymeFarRx = BleLogic.isMymeFarRx()


        // Each pair is destructured into the far flag and the charger flag: (true, false) fires a
        // reminder, while (true, true) or (false, false) cancels it.
        val disposable = mymeFarRx.combineLatestWith(chargerConnectedRx)
            .subscribe { (mymeFar, chargerConnected) ->

                if (mymeFar && !chargerConnected) {
                    fireNotification()
                } else {
                    cancelNotification()
                }

            }
        return disposable
    }

    private fun fireNotification() {
        // Rechecked here because the toggle has no change listener, so switching it off takes
        // effect through this check or a later refresh.
        if (!canShowNotifications) {
            return
        }

        if (!enoughTimePassedSinceLastNotification()) {
            return
        }

        // Stamped only when a reminder is actually posted, and cancels leave it unchanged: a
        // reminder at time T blocks further ones until T plus the interval, even if it was
        // cancelled meanwhile.
        lastNotificationTime = System.currentTimeMillis()

        val builder = getHelper().notificationBuilder(NOTIFICATION_REMEMBER_MYME)
            .setContentTitle("Your MyMe is ready!")
            .setContentText("")
            .setSmallIcon(R.drawable.ic_myme_full)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(getHelper().context, R.color.colorPrimaryDark))
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)

        getHelper().notificationManager().notify(NOTIFICATION_REMEMBER_MYME, builder.build())
    }

    private fun cancelNotification() {
        getHelper().notificationManager().cancel(NOTIFICATION_REMEMBER_MYME)
    }

    private fun enoughTimePassedSinceLastNotification(): Boolean {
        return System.currentTimeMillis() - lastNotificationTime >= REMEMBER_MYME_NUDGE_INTERVAL
    }

    override fun onNotificationDismissed(context: Context, id: Int, bundle: Bundle?) {

    }

    override fun onNotificationTapped(context: Context, id: Int, bundle: Bundle?) {
        cancelNotification()
    }

    /**
     * Both must hold; the toggle counts as on when it has never been set.
     */
    private val canShowNotifications: Boolean
        get() = getHelper().sp.getBoolean(NOTIFICATIONS_WEAK_SIGNAL_ENABLED__TOGGLE, true)
            && getHelper().isGloballyAllowedSendingNotifications

    fun buildPreferences(context: Context, screen: PreferenceGroup) {
        CheckBoxPreference(context).apply {
            key = NOTIFICATIONS_WEAK_SIGNAL_ENABLED__TOGGLE
            title = "Keep Track of your MyMe"
            summaryOn = "Notify me so I won't forget my MyMe"
            summaryOff = "Notify me so I won't forget my MyMe"
            preferenceDataStore = getHelper().sp
            isIconSpaceReserved = false
            setDefaultValue(true)
        }.also {
            screen.addPreference(it)

            // Set after addPreference so the key is resolved in the hierarchy the checkbox now
            // belongs to, tying it to the global notifications preference.
            it.dependency = getHelper().keyDependencyGloballyAllowedNotifications
        }
    }

    companion object {
        private const val NOTIFICATION_REMEMBER_MYME = 7

        // Minimum gap between two reminders: 5 hours in milliseconds
        private const val REMEMBER_MYME_NUDGE_INTERVAL = 18000000L

        private const val NOTIFICATIONS_WEAK_SIGNAL_ENABLED__TOGGLE = "notifications.weak_signal.enabled"
    }

}
