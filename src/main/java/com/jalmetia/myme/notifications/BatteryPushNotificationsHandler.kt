/*
 * Turns changes in the battery and charger level into system notifications on a "battery" channel.
 * The level stream from MyMeSystemLogic is reduced to distinct optional levels, and two
 * subscriptions read it: one clears notifications when the level becomes absent, the other passes
 * each new level to handleNewLevel. handleNewLevel cancels the other levels' notifications,
 * applies a ten-minute repeat guard and posts one notification per level. The last posted level id
 * is stored in helper.sp, and refresh resubscribes so the current level is posted again after a
 * settings change.
 */
package com.jalmetia.myme.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceGroup
import com.interfaces.generic.Optional
import com.jalmetia.lib_notifications.PushNotificationHandler
import com.jalmetia.logic_myme.BatteryChargerLevel
import com.jalmetia.logic_myme.MyMeSystemLogic
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.settings.SettingsActivity
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class BatteryPushNotificationsHandler(context: Context) :
    PushNotificationHandler(
        context,
        "battery",
        PushNotificationHandler.Importance.HIGH,
        "Battery" ,
        "battery events"
    ) {

    /**
     * Per-level time of the last post, in epoch milliseconds; 0 means never posted in this
     * instance. Every level handled by getNotificationId has an entry, so lookups do not return
     * null. It is declared before the subscriptions below so it is set before any emission that
     * arrives while they subscribe.
     */
    private val lastTimeShownMap = mutableMapOf(
        BatteryChargerLevel.CHARGER_CONNECTED_FULL_BATTERY to 0L,
        BatteryChargerLevel.CHARGER_CONNECTED_CHARGING to 0L,
        BatteryChargerLevel.NO_CHARGER_NORMAL_BATTERY to 0L,
        BatteryChargerLevel.NO_CHARGER_CRITICAL_BATTERY to 0L,
        BatteryChargerLevel.MYME_ABOUT_TO_DIE to 0L
    )

    /**
     * Preference key holding the getNotificationId value of the last posted level, or -1 if none
     * was stored.
     */
    private val LATEST_VALUE_NOTIFICATION_KEY = "notifications.battery.latestValue"

    /**
     * The handler's own checkbox, default true, must be on, and notifications must also be allowed
     * globally.
     */
    private val canShowNotifications: Boolean
        get() =
            helper.sp.getBoolean("notifications.battery.enabled", true) &&
            helper.isGloballyAllowedSendingNotifications

    init {
        // Registers ids 1, 2, 3, 5 and 6 with the helper, one per level.
        BatteryChargerLevel.values().forEach {
            helper.registerNotificationId(getNotificationId(it))
        }
    }

    /**
     * distinctUntilChanged lets a level through only when it differs from the previous one,
     * including a change to or from an absent level.
     */
    private val batteryChargerStatusRx = MyMeSystemLogic.getBatteryAndChargerRx()
        .map { Optional(it.value?.level) }
        .distinctUntilChanged()

    init {
        // Each emission here is a change to an absent level; the first such change is skipped.
        // Later ones cancel every notification except the shutdown warning, so that warning stays
        // visible.
        batteryChargerStatusRx
            .filter { it.value == null}
            .skip(1)
            .subscribe {
                cancelAllNotifications(listOf(BatteryChargerLevel.MYME_ABOUT_TO_DIE))
            }
            .neverDispose()
    }

    /**
     * Drops a level whose id equals the stored last-posted id. Example: if id 2 (charging) was
     * stored and the stream reports charging again, nothing is posted.
     */
    private var listenToBatteryEventsDisposable: Disposable = batteryChargerStatusRx
        .filter { it.value != null }
        .map { it.value!! }
        .filter { helper.sp.getInt(LATEST_VALUE_NOTIFICATION_KEY, -1) != getNotificationId(it) }
        .subscribe {
            handleNewLevel(it)
        }

    override fun refresh() {
        // When disabled, existing notifications are cleared and the current subscription is kept.
        if (!canShowNotifications) {
            cancelAllNotifications()
            return
        }

        // The old subscription is disposed before being replaced so a level is not handled twice.
        // The new one has no stored-id filter and passes ignoreLastDisplay, so the current level
        // is posted even within ten minutes of its last post.
        listenToBatteryEventsDisposable.dispose()
        listenToBatteryEventsDisposable = batteryChargerStatusRx
            .filter { it.value != null }
            .map { it.value!! }
            .subscribe {
                handleNewLevel(it, ignoreLastDisplay = true)
            }
    }

    private fun wasRecentlyDisplayed(level: BatteryChargerLevel): Boolean {
        val currentTimestamp = System.currentTimeMillis()
        val lastShown = lastTimeShownMap[level]
        // True when the level was posted at most ten minutes ago. Example: posted at t, checked at
        // t + 5 min gives true and suppresses the post; at t + 11 min it gives false. A 0 entry
        // gives false.
        return lastShown == null || (lastShown != 0L && currentTimestamp - lastShown <= TimeUnit.MINUTES.toMillis(10))
    }

    private fun handleNewLevel(level: BatteryChargerLevel, ignoreLastDisplay: Boolean = false) {
        if (!canShowNotifications) {
            cancelAllNotifications()
            return
        }

        // Clears the other levels before the guard, so a suppressed repeat still leaves only this
        // level's notification.
        cancelAllNotifications(listOf(level))
        if (!ignoreLastDisplay && wasRecentlyDisplayed(level)) {
            return
        }

        pushNotification(level)
    }

    private fun pushNotification(level: BatteryChargerLevel) {
        // The time and stored id are recorded even for the normal-battery level, which then
        // returns without posting; this makes the stored-id filter and the ten-minute guard apply
        // to it too.
        lastTimeShownMap[level] = System.currentTimeMillis()
        helper.sp.putInt(LATEST_VALUE_NOTIFICATION_KEY, getNotificationId(level))
        if (level == BatteryChargerLevel.NO_CHARGER_NORMAL_BATTERY) {
            return
        }

        val builder = helper.notificationBuilder(getNotificationId(level))
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setAutoCancel(true)
        builder.color = ContextCompat.getColor(helper.context, R.color.colorPrimaryDark)
        builder.setOnlyAlertOnce(true)
        builder.setDefaults(NotificationCompat.DEFAULT_ALL)

        setNotificationContent(builder, level)
        setNotificationIcon(builder, level)

        // After posting, every other level's id is cancelled as well.
        helper.notificationManager().notify(getNotificationId(level), builder.build())
        BatteryChargerLevel.values().map { getNotificationId(it) }.filter { it != getNotificationId(level) }.forEach {
            helper.notificationManager().cancel(it)
        }
    }

    private fun setNotificationContent(
        builder: NotificationCompat.Builder,
        level: BatteryChargerLevel
    ): NotificationCompat.Builder {
        when (level) {
            BatteryChargerLevel.CHARGER_CONNECTED_FULL_BATTERY -> {
                builder.setContentTitle("Your MyMe is ready!")
                builder.setContentText("You can disconnect the charger now")
            }
            BatteryChargerLevel.CHARGER_CONNECTED_CHARGING -> {
                builder.setContentTitle("MyMe is charging")
            }
            BatteryChargerLevel.NO_CHARGER_CRITICAL_BATTERY -> {
                builder.setContentTitle("MyMe battery is low!")
            }
            BatteryChargerLevel.MYME_ABOUT_TO_DIE -> {
                builder.setContentTitle("MyMe will shut down - 0% battery")
            }
            // No content is set; pushNotification returns before reaching this for that level.
            BatteryChargerLevel.NO_CHARGER_NORMAL_BATTERY -> {
            }
        }

        return builder
    }

    private fun setNotificationIcon(
        builder: NotificationCompat.Builder,
        level: BatteryChargerLevel
    ): NotificationCompat.Builder {
        when (level) {
            BatteryChargerLevel.CHARGER_CONNECTED_FULL_BATTERY -> {
                builder.setSmallIcon(R.drawable.ic_myme_charge)
            }
            BatteryChargerLevel.CHARGER_CONNECTED_CHARGING -> {
                builder.setSmallIcon(R.drawable.ic_myme_charge)
            }
            BatteryChargerLevel.NO_CHARGER_CRITICAL_BATTERY -> {
                builder.setSmallIcon(R.drawable.ic_battery_alert_black_24dp)
            }
            BatteryChargerLevel.MYME_ABOUT_TO_DIE -> {
                builder.setSmallIcon(R.drawable.ic_battery_alert_black_24dp)
            }
            // No icon is set; this level is never posted.
            BatteryChargerLevel.NO_CHARGER_NORMAL_BATTERY -> {
            }
        }

        return builder
    }

    /**
     * Cancels the notification of every level not listed; with the default empty list, all five
     * are cancelled.
     */
    private fun cancelAllNotifications(ignoredValues: List<BatteryChargerLevel> = emptyList()) {
        val list = BatteryChargerLevel.values().filterNot { it in ignoredValues}
        list.forEach {
            helper.notificationManager().cancel(getNotificationId(it))
        }
    }

    override fun onNotificationTapped(context: Context, notificationId: Int, extras: Bundle?) {
        val intent = Intent(context, SettingsActivity::class.java)
        // The context may not be an Activity, and starting an activity from such a context needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun onNotificationDismissed(context: Context, notificationId: Int, extras: Bundle?) {
    }

    /**
     * The checkbox uses the same key and default as canShowNotifications and stores its value
     * through helper.sp.
     */
    fun buildPreferences(context: Context, screen: PreferenceGroup) {
        val pref = CheckBoxPreference(context)
        pref.key = "notifications.battery.enabled"
        pref.title = "Battery Alerts"
        pref.summaryOn = "Enabled"
        pref.summaryOff = "Disabled"
        pref.preferenceDataStore = helper.sp
        pref.isIconSpaceReserved = false
        pref.setDefaultValue(true)
        screen.addPreference(pref)

        // Set after addPreference, so the checkbox is disabled while the global notification
        // switch is off.
        pref.dependency = helper.keyDependencyGloballyAllowedNotifications
        pref.setOnPreferenceChangeListener { preference, newValue ->
            if (preference.key == "notifications.battery.enabled" && newValue is Boolean) {
                // The value is written before refresh so canShowNotifications already sees it;
                // returning true lets the checkbox update.
                helper.sp.putBoolean("notifications.battery.enabled", newValue)
                refresh()
                true
            }
            else {
                false
            }
        }
    }

    /**
     * Each level gets a distinct id, used both as the notification id and as the value stored
     * under LATEST_VALUE_NOTIFICATION_KEY.
     */
    private fun getNotificationId(batteryChargerLevel: BatteryChargerLevel): Int {
        return when (batteryChargerLevel) {
            BatteryChargerLevel.CHARGER_CONNECTED_FULL_BATTERY -> 1
            BatteryChargerLevel.CHARGER_CONNECTED_CHARGING -> 2
            BatteryChargerLevel.NO_CHARGER_NORMAL_BATTERY -> 3
            BatteryChargerLevel.NO_CHARGER_CRITICAL_BATTERY -> 5
            BatteryChargerLevel.MYME_ABOUT_TO_DIE -> 6
        }
    }

    companion object
}
