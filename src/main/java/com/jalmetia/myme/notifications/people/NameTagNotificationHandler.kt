/*
 * Turns open name-tag console notification records from the last five minutes into Android push
 * notifications about a person, and routes taps on them to a person view or an edit screen. The
 * constructor starts a reactive query whose subscription lives in the shared disposable bag and
 * handles, then closes, each emitted record. A record must pass the user settings and null checks;
 * a recognized person is sent by id, while an unrecognized one is rebuilt as a contact and carried
 * serialized in the notification data. Notification ids are kept per person id, so repeated events
 * for one person reuse one id. Two settings switches drive the checks, and refresh cancels the
 * shown notifications when name tags are turned off.
 */
package com.jalmetia.myme.notifications.people

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreference

import com.syroza.logger
import com.jalmetia.lib_notifications.PushNotificationHandler
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.models.console.MyMeNotificationNameTagWrapper
import com.jalmetia.logic_myme.repository.models.console.wrapAsNameTagNotification
import com.jalmetia.logic_myme.repository.models.extensions.console.MyMeNotificationTypes
import com.jalmetia.logic_myme.repository.models.extensions.console.type
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.faces.wrapAsUnrecognized
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenActivity

import io.reactivex.disposables.CompositeDisposable

import java.util.Timer
import java.util.TimerTask

class NameTagNotificationHandler : PushNotificationHandler {

    constructor(context: Context, bag: CompositeDisposable) : super(context, "nameTag", PushNotificationHandler.Importance.DEFAULT, "Name Tag", "Name group notification") {
        // bag is assigned before startWork because the subscription started there is added to it.
        this.bag = bag
        startWork()
    }

    //region member vars
    private val notificationIdByPersonId: MutableMap<String, Int> = mutableMapOf()
    private val bag: CompositeDisposable

    /**
     * Both values are written under "notification_type_key" and read back in onNotificationTapped,
     * so they must stay distinct and must not be 0, which getInt returns when the key is absent.
     */
    private val RECOGNIZED_NOTIFICATION_TYPE = 1
    private val UNRECOGNIZED_NOTIFICATION_TYPE = 2

    /**
     * 5 * 60 * 1000 = 300000 ms, so a record created more than five minutes before the query time
     * is not handled.
     */
    private val TIME_AGO_IRRELEVANT = 5 * 60 * 1000L // last 5 minutes
    //endregion

    //region initialisation
    private fun startWork() {
        db.console.notifications.query
                .apply {
                    where({it.type}, { isEqualTo(MyMeNotificationTypes.NameTag) })
                    whereLong({it.createdAt}, { isBiggerThen(System.currentTimeMillis() - TIME_AGO_IRRELEVANT) })
                    whereBool({it.isOpen}, { isTrue() })
                }
                .returnAsObservableOfList
                .map { it.map { it.wrapAsNameTagNotification() }}
                .subscribe {
                    // Every record is closed after handling, including those dropped by the early
                    // returns in handleNewNotification.
                    for (n in it) {
                        handleNewNotification(n)
                        n.close()
                    }
                }.disposedBy(bag)
    }
    //endregion

    //region main logic
    private fun handleNewNotification(notification: MyMeNotificationNameTagWrapper) {
        // Settings are read on each event, so a changed switch applies to the next record without
        // resubscribing.
        if (!canShowNotifications) {
            logger.verbose("user don't want us to show name group notifications, ignoring")
            return
        }

        val contactId = notification.contactId
        if (contactId == null) {
            logger.verbose("no contact id for notification, ignoring")
            return
        }

        val name = notification.name
        if (name == null) {
            logger.verbose("notification without name, ignoring")
            return
        }

        // A recognized person is shown as stored; an unrecognized one is built from the
        // notification's name and company plus a random image id for the contact.
        val pi = repo.people.get(contactId)
        if (pi.isRecognized) {
            if (isAllowedRecognizedNotification) {
                fireNotification(pi)
            } else {
                logger.verbose("user don't want us to show name group notifications for contacts, ignoring")
            }
        } else {
            val randImageId = repo.people.randomImageIdForPerson(contactId)
            if (randImageId != null) {
                fireNotification(NewInstances.myMeContact(contactId, randImageId, name, notification.companyName).wrapAsUnrecognized())
            } else {
                // no image id yet, try once more after a short delay
                val timer = Timer("SettingUp", false)
                // The single retry runs after 10 ms on a non-daemon timer thread, and cancelling
                // the timer inside run ends that thread after this one attempt; the notification
                // is then fired from the timer thread.
                timer.schedule(object : TimerTask() {
                    override
                    fun run() {
                        timer.cancel()
                        val randImageId = repo.people.randomImageIdForPerson(contactId)
                        if (randImageId != null) {
                            fireNotification(NewInstances.myMeContact(contactId, randImageId, name, notification.companyName).wrapAsUnrecognized())
                        } else {
                            logger.verbose("no imageid for notification - contactId is not in f2contactMap, ignoring")
                        }
                    }
                }, 10L)
            }
        }
    }

    private fun fireNotification(pi: PersonInterface) {
        // Reusing the per-person id means a second event for the same person reuses that person's
        // notification id.
        val notificationId = notificationId(pi.id)
        val data = Bundle()

        if (pi.isRecognized) {
            data.putString("person_id_key", pi.id)
            data.putInt("notification_type_key", RECOGNIZED_NOTIFICATION_TYPE)
        } else {
            // The whole person is serialized so the tap handler can open the edit screen directly
            // from the bundle.
            data.putSerializable("person_data_key", pi)
            data.putInt("notification_type_key", UNRECOGNIZED_NOTIFICATION_TYPE)
        }

        PeopleNotificationsHelper.fireContactNotification(helper, notificationId, pi, data, bag)
    }

    /**
     * Synchronized because ids can be requested from the subscriber thread and from the retry
     * timer thread at the same time.
     */
    @Synchronized
    private fun notificationId(personId: String): Int {
        // Look up, else allocate: the first call for "p1" takes a new id N from the helper and
        // stores it, and every later call for "p1" returns N.
        val result: Int = notificationIdByPersonId[personId] ?: helper.newNotificationId()
        notificationIdByPersonId.put(personId, result)
        return result
    }
    //endregion

    //region handle user events
    override fun onNotificationDismissed(context: Context, id: Int, data: Bundle?) {
    }

    override fun onNotificationTapped(context: Context, id: Int, data: Bundle?) {
        if (data == null) {
            logger.debug("notification tapped w/o type. ignoring")
            return
        }

        // A missing key yields 0, which matches neither type and falls through to the last branch.
        val type = data.getInt("notification_type_key")
        if (type == RECOGNIZED_NOTIFICATION_TYPE) {
            val personId = data.getString("person_id_key")
            if (personId != null) {
                PeopleNotificationsHelper.handleRecognizedNotificationTapped(context, personId)
            } else {
                logger.debug("notification tapped w/o personId. ignoring")
            }
        } else if (type == UNRECOGNIZED_NOTIFICATION_TYPE) {
            // The safe cast yields null when the value is missing or is not a PersonInterface,
            // which is logged and ignored.
            val person = data.getSerializable("person_data_key") as? PersonInterface
            if (person != null) {
                PeopleNotificationsHelper.startActivity(context, PersonEditScreenActivity.createIntent(person, context))
            } else {
                logger.debug("notification tapped w/o data. ignoring")
            }
        } else {
            logger.debug("notification tapped w/o data. ignoring")
        }
    }

    /**
     * Only the master switch cancels shown notifications; turning off the contacts switch just
     * stops new ones. The id map is kept, so re-enabling reuses the same ids.
     */
    override fun refresh() {
        if (!canShowNotifications) {
            for (id in notificationIdByPersonId.values) {
                helper.notificationManager().cancel(id)
            }
        }
    }
    //endregion

    //region settings
    private val canShowNotifications: Boolean get() = helper.sp.getBoolean("notifications.name_tag.enabled", true) && helper.isGloballyAllowedSendingNotifications
    private val isAllowedRecognizedNotification: Boolean get() = helper.sp.getBoolean("notifications.name_tag.recognized.enabled", true)

    /**
     * Adds the master switch and a contacts switch, both stored in helper.sp under the same keys
     * the getters above read.
     */
    fun buildPreferences(context: Context, screen: PreferenceGroup, lifecycle: Lifecycle) {
        val nameTags = SwitchPreference(context)
        nameTags.key = "notifications.name_tag.enabled"
        nameTags.title = "Name Tag Notifications"
        nameTags.summaryOn = "Notify me when MyMe detects a name group"
        nameTags.summaryOff = "Notify me when MyMe detects a name group"
        nameTags.preferenceDataStore = helper.sp
        nameTags.isEnabled = true
        nameTags.setDefaultValue(true)
        nameTags.isIconSpaceReserved = false
        screen.addPreference(nameTags)

        // The listener writes the value itself, then calls refresh so shown notifications are
        // cancelled at once when switched off; returning true lets the switch take the new state.
        nameTags.setOnPreferenceChangeListener { preference, newValue ->
            if (preference.key == "notifications.name_tag.enabled" && newValue is Boolean) {
                helper.sp.putBoolean("notifications.name_tag.enabled", newValue)
                refresh()
                true
            } else false
        }

        val nameTagsRecognized = SwitchPreference(context)
        nameTagsRecognized.key = "notifications.name_tag.recognized.enabled"
        nameTagsRecognized.title = "Contacts"
        nameTagsRecognized.summaryOn = "Notify me when MyMe detects a name group for existing contacts"
        nameTagsRecognized.summaryOff = "Notify me when MyMe detects a name group for existing contacts"
        nameTagsRecognized.preferenceDataStore = helper.sp
        nameTagsRecognized.isIconSpaceReserved = false
        screen.addPreference(nameTagsRecognized)
        nameTagsRecognized.setDefaultValue(true)
        nameTagsRecognized.isEnabled = true
        // The dependency disables the contacts switch while the master switch is off.
        nameTagsRecognized.dependency = "notifications.name_tag.enabled"

        // Changing this switch also calls refresh, but refresh only acts on the master switch, so
        // shown contact notifications stay.
        nameTagsRecognized.setOnPreferenceChangeListener { preference, newValue ->
            if (preference.key == "notifications.name_tag.recognized.enabled" && newValue is Boolean) {
                helper.sp.putBoolean("notifications.name_tag.recognized.enabled", newValue)
                refresh()
                true
            } else false
        }
    }
    //endregion
}
