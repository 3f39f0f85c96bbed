/*
 * Turns "person in front of you" events from the repository into Android push notifications, and
 * builds the settings entries that control them. The init block subscribes to post-sync events.
 * Each event passes a chain of filters before PeopleNotificationsHelper posts either a contact
 * notification or a confirm notification. One notification id per person is kept in an in-memory
 * map, and refresh cancels those ids when notifications are switched off. Tap and action callbacks
 * read the person id and confirmation flag back from the bundle stored with the notification.
 */
package com.jalmetia.myme.notifications.people

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup

import com.syroza.logger
import com.jalmetia.lib_notifications.PushNotificationHandler
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.myme.settingsDataStore
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.v6.activities.disabledNotification.DisabledNotificationActivity
import com.jalmetia.myme.v6.activities.settings.ContactNotificationsExclusionStrategy
import com.jalmetia.myme.v6.activities.settings.contactNotificationsExclusionStrategy
import com.jalmetia.myme.v6.activities.settings.showExclusionDialog

import io.reactivex.disposables.CompositeDisposable

/**
 * Registers the "people" channel with default importance. The bag owns the event subscription and
 * is also passed to every helper call that posts a notification.
 */
class PeoplePushNotificationsHandler(context: Context, private val bag: CompositeDisposable)
    : PushNotificationHandler(context, CHANNEL_ID, PushNotificationHandler.Importance.DEFAULT, "People", "people in front of you") {

    companion object {
        const val CHANNEL_ID = "people"
        private const val KEY_PERSON_ID = "person_id_key"
        private const val KEY_IS_CONFIRMED = "is_confirmed_key"
        private const val PREFERENCE_ENABLED = "notifications.people_front_of_you.enabled"
    }

    /**
     * Person id to notification id. It is held only in memory and never cleared, so refresh can
     * cancel only ids recorded by this instance.
     */
    private val notificationIdByPersonId = mutableMapOf<String, Int>()

    init {
        // Subscribed at construction, so events are handled from then until the bag is disposed.
        repo.people.peopleInFrontOfYouEventsAfterSync().subscribe {
            handlePersonInFrontOfYou(it.person)
        }.disposedBy(bag)
    }

    /**
     * Checks run in order, and the first failing one logs and returns without posting anything.
     * The enabled check runs first, so a disabled feature skips the per-person work.
     */
    private fun handlePersonInFrontOfYou(pi: PersonInterface) {
        if (!canShowNotifications) {
            logger.verbose("user don't want us to show people notifications, ignoring")
            return
        }

        if (!pi.isRecognized) {
            logger.verbose("filtering unrecognized person, ignoring")
            return
        }

        if (!pi.realtimeNotificationsEnabled) {
            logger.verbose("user don't want to be notified about this person, ignoring")
            return
        }

        if(isStrategyViolated(pi)) {
            logger.verbose("Meeting violated the strategy that the user set, ignoring")
            return
        }

        // The person id travels in the bundle so the tap callbacks can find the person again.
        val bundle = Bundle().also {
            it.putString(KEY_PERSON_ID, pi.id)
        }

        // More than one positive image counts as confirmed. With 2 images the flag is true and a
        // contact notification is fired; with 0 or 1 the flag is false and a confirm notification
        // is fired. The stored flag later picks the matching tap handler.
        if (pi.positiveImages.size > 1) { // assigned to a contact
            bundle.putBoolean(KEY_IS_CONFIRMED, true)
            PeopleNotificationsHelper.fireContactNotification(
                helper, notificationId(pi.id), pi, bundle, bag
            )
        } else {
            bundle.putBoolean(KEY_IS_CONFIRMED, false)
            PeopleNotificationsHelper.handleConfirmNotification(
                helper, notificationId(pi.id), pi, bundle, bag
            )
        }
    }

    /**
     * Hitting either limit is enough to suppress the notification.
     */
    private fun isStrategyViolated(pi: PersonInterface): Boolean = isTimesSeenTodayViolated(pi) || isTimesSeenGloballyViolated(pi)

    /**
     * The strategy is read from helper.sp on every event, so a changed limit applies to the next
     * sighting. If the strategy or its daily limit is null, nothing is suppressed. With a limit of
     * 3 and a count of 3, 3 >= 3 suppresses the notification.
     */
    private fun isTimesSeenTodayViolated(pi: PersonInterface): Boolean {
        helper.sp.contactNotificationsExclusionStrategy.also { strategy ->
            strategy?.timesSeenToday?.let {
                return PeopleNotificationsHelper.getPersonTodayMeetingsCount(pi) >= it
            }
        }
        return false
    }

    /**
     * Same rule as the daily check, but it uses the all-time meeting count against
     * timesSeenGlobally.
     */
    private fun isTimesSeenGloballyViolated(pi: PersonInterface): Boolean {
        helper.sp.contactNotificationsExclusionStrategy.also { strategy ->
            strategy?.timesSeenGlobally?.let {
                return PeopleNotificationsHelper.getPersonMeetingsCount(pi) >= it
            }
        }
        return false
    }

    private fun notificationId(personId: String): Int {
        // A known person reuses the stored id. A new person gets a fresh id from the helper,
        // recorded before it is returned, so later sightings of that person get the same id.
        return notificationIdByPersonId[personId] ?: helper.newNotificationId()
            .also {
                notificationIdByPersonId[personId] = it
            }
    }

    /**
     * If the flag is absent, Bundle.getBoolean returns false, so such taps go to the confirm
     * handler.
     */
    override fun onNotificationTapped(context: Context, notificationId: Int, bundle: Bundle?) {
        bundle?.getString(KEY_PERSON_ID)?.also { personId ->
            if (bundle.getBoolean(KEY_IS_CONFIRMED)) {
                PeopleNotificationsHelper.handleRecognizedNotificationTapped(context, personId)
            } else {
                PeopleNotificationsHelper.handleConfirmNotificationTapped(context, personId, bundle)
            }
        } ?: run {
            logger.debug("notification tapped w/o personId. ignoring")
        }
    }

    override fun onNotificationDismissed(context: Context, notificationId: Int, bundle: Bundle?) {

    }

    /**
     * Action taps use one handler whatever the confirmation flag. The action id and the full
     * bundle are forwarded.
     */
    override fun onNotificationActionTapped(context: Context, notificationId: Int, actionId: String, bundle: Bundle?) {
        bundle?.getString(KEY_PERSON_ID)?.also { personId ->
            PeopleNotificationsHelper.handleActionNotificationTapped(personId, actionId, bundle)
        } ?: run {
            logger.debug("notification action tapped w/o personId. ignoring")
        }
    }

    override fun refresh() {
        // Does nothing while notifications are allowed. The map is not cleared after cancelling,
        // so a person keeps the same id if notifications are turned back on.
        if (!canShowNotifications) {
            //don't show recognized messages
            notificationIdByPersonId.values.forEach {
                helper.notificationManager().cancel(it)
            }
        }
    }

    private val canShowNotifications: Boolean get() {
        // Both must hold. The per-feature setting counts as enabled when it has never been stored.
        return helper.sp.getBoolean(PREFERENCE_ENABLED, true) && helper.isGloballyAllowedSendingNotifications
    }

    /**
     * Adds three entries. The checkbox depends on the global notification key, and the other two
     * depend on the checkbox, so turning it off disables them. Each dependency is set after the
     * entry is added to the screen.
     */
    fun buildPreferences(context: Context, screen: PreferenceGroup, lifecycle: Lifecycle) {
        CheckBoxPreference(context).apply {
            key = PREFERENCE_ENABLED
            title = "Contact Recognition"
            summaryOn = "Notify me when MyMe sees a contact"
            summaryOff = "Notify me when MyMe sees a contact"
            preferenceDataStore = helper.sp
            isIconSpaceReserved = false
            setDefaultValue(true)
            screen.addPreference(this)
            dependency = helper.keyDependencyGloballyAllowedNotifications
        }

        Preference(context).apply {
            key = "notifications.notifications_control.enabled"
            title = "Control Notifications"
            summary = getControlNotificationTitle(settingsDataStore.contactNotificationsExclusionStrategy)
            preferenceDataStore = helper.sp
            isIconSpaceReserved = false
            // Returning true marks the click as handled.
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                openNotificationControlDialog(context, lifecycle, it)

                return@OnPreferenceClickListener true
            }
            screen.addPreference(this)
            dependency = PREFERENCE_ENABLED
        }

        Preference(context).apply {
            key = "notifications.contacts_without_notifications.enabled"
            title = "Contacts without Notifications"
            summary = getContactsWithoutNotificationsSummary()
            preferenceDataStore = helper.sp
            isIconSpaceReserved = false
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                openExcludedContactsNotificationsScreen()

                return@OnPreferenceClickListener true
            }
            screen.addPreference(this)
            dependency = PREFERENCE_ENABLED
        }
    }

    private fun openNotificationControlDialog(
        context: Context,
        lifecycle: Lifecycle,
        preference: Preference
    ) {
        // When the dialog reports a strategy, the summary is rebuilt from it, so the row shows the
        // new limits without reloading the screen.
        ContactNotificationsExclusionStrategy.showExclusionDialog(context, lifecycle, settingsDataStore) { strategy ->
            preference.summary = getControlNotificationTitle(strategy)
        }
    }

    /**
     * With a global limit of 10 and no daily limit, the result is "Stop notifications after seeing
     * someone 10 times overall. Tap to change". If the strategy is null or both limits are null,
     * it stays "Tap to set".
     */
    private fun getControlNotificationTitle(strategy: ContactNotificationsExclusionStrategy?): String {
        var title = "Tap to set"
        strategy?.also { strategy ->
            val timesSeenToday = strategy.timesSeenToday
            val timesSeenGlobally = strategy.timesSeenGlobally

            if (timesSeenGlobally != null && timesSeenToday != null) {
                title =
                    "Stop notifications after seeing someone ${timesSeenGlobally} times overall or ${timesSeenToday} times in a day. Tap to change"
            } else if (timesSeenGlobally != null && timesSeenToday == null) {
                title =
                    "Stop notifications after seeing someone ${timesSeenGlobally} times overall. Tap to change"
            } else if (timesSeenGlobally == null && timesSeenToday != null) {
                title =
                    "Stop notifications after seeing someone ${timesSeenToday} times in a day. Tap to change"
            }
        }

        return title
    }

    private fun openExcludedContactsNotificationsScreen() {
        // Opens the screen only when a current activity reference exists and is still alive;
        // otherwise the click does nothing.
        JalmetiaActivity.currentOpenActivity?.get()?.also { activity ->
            activity.startActivity(Intent(activity, DisabledNotificationActivity::class.java))
        }
    }

    /**
     * Fixed text; no count of contacts is computed.
     */
    private fun getContactsWithoutNotificationsSummary(): String {
        return "Tap to see list"
    }
}
