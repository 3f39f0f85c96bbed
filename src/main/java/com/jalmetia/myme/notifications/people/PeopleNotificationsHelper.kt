/*
 * Builds and posts people notifications: one for a recognized or unknown contact, and one that
 * asks whether a photo shows a person. The handlers route taps and action buttons back to screens
 * or to the contact's image lists. Both fire paths load an image through ImageLoaderLogic, crop it
 * to a circle, then call notify. The contact path first resolves its message through getContent,
 * whose reminder query is added to the caller's CompositeDisposable. The confirm path writes the
 * image id under "new_image_id_key" into the Bundle given to the builder, and the tap and action
 * handlers read that key back.
 */
package com.jalmetia.myme.notifications.people

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.interfaces.extensions.startOfDay
import com.syroza.logger
import com.jalmetia.lib_notifications.NotificationActionData
import com.jalmetia.lib_notifications.NotificationHelper
import com.jalmetia.lib_reminders.Reminder
import com.jalmetia.logic_myme.ReminderLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.image.loader.ILLFinishedCallback
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.displayString
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.getTimestampToDate
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.confirmPerson.ConfirmPersonActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import io.reactivex.disposables.CompositeDisposable
import java.util.Date

object PeopleNotificationsHelper {

    fun fireContactNotification(helper: NotificationHelper, notificationId: Int, person: PersonInterface, data: Bundle, bag: CompositeDisposable) {
        // An empty companyName falls back to smallestGroup, which may be null; a null group leaves
        // the title as displayName alone. For example, "Ana" at "Acme" gives "Ana ∙ Acme".
        val groupName = if (person.companyName.isNotEmpty()) person.companyName else person.smallestGroup
        val title = groupName?.let { "${person.displayName} ∙ $groupName" } ?: person.displayName

        // The notification is posted even when the image load fails, because extractBitmap then
        // returns null and notify skips the large icon. The message lookup starts only after the
        // image callback runs.
        ImageLoaderLogic.getBitmap(person.profileImage, ILLFinishedCallback { response ->
            getContent(person, bag) { msg ->
                notify(helper, notificationId, title, msg, extractBitmap(response), data)
            }
        })
    }

    fun handleConfirmNotification(
            helper: NotificationHelper,
            notificationId: Int,
            person: PersonInterface,
            data: Bundle,
            bag: CompositeDisposable
    ) {
        // The image comes from the contact looked up in repo, not from the passed person's
        // meetings. If no meeting is found, no notification is shown.
        val newImageId = findImageForMeeting(person.id)

        if (newImageId == null) {
            logger.warning("didn't find an image to display for person with id ${person.id}, will ignore")
            return
        }

        ImageLoaderLogic.getBitmap(newImageId, ILLFinishedCallback { response ->
            val bitmap = extractBitmap(response)

            if (bitmap == null) {
                logger.warning("couldn't find bitmap for image $newImageId for person ${person.id}, will ignore")
                return@ILLFinishedCallback
            }

            val title = "Is this ${person.displayName}?"

            // This mutates the caller's Bundle, and the tap and action handlers depend on this key
            // being present.
            data.putString("new_image_id_key", newImageId)

            // The three action ids must match the strings handled in
            // handleActionNotificationTapped.
            notify(helper, notificationId, title, "", bitmap, data, listOf(
                    NotificationActionData("action_confirm_yes", "Yes", R.drawable.ic_check_black_24dp),
                    NotificationActionData("action_confirm_no", "No", R.drawable.ic_exit_black),
                    NotificationActionData("action_confirm_maybe", "Maybe", R.drawable.ic_people_black)
            ))
        })
    }

    fun handleRecognizedNotificationTapped(context: Context, personId: String) {
        startActivity(context, PersonActivity.createIntent(personId, context))
    }

    fun handleConfirmNotificationTapped(context: Context, personId: String, data: Bundle) {
        val newImageId = data.getString("new_image_id_key")

        if (newImageId != null) {
            startActivity(context, ConfirmPersonActivity.createIntent(context, personId, newImageId))
        } else {
            logger.verbose("Confirm notification tapped w/o new image id. ignoring")
        }
    }

    /**
     * An unknown action id, a null bundle, a missing image id or an unknown contact each fall
     * through with no effect. The repo completion callbacks are empty.
     */
    fun handleActionNotificationTapped(personId: String, actionId: String, bundle: Bundle?) {
        when (actionId) {
            "action_confirm_yes" -> {
                bundle?.getString("new_image_id_key")?.let { repo.people.getContact(personId)?.addPositiveImage(it) { } }
            }

            "action_confirm_no" -> {
                bundle?.getString("new_image_id_key")?.let { repo.people.getContact(personId)?.addNegativeImage(it) { } }
            }

            "action_confirm_maybe" -> {
                bundle?.getString("new_image_id_key")?.let { repo.people.getContact(personId)?.addMaybeImage(it) { } }
            }
        }
    }

    fun startActivity(context: Context, intent: Intent) {
        // Starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or Android throws.
        // The one-argument startActivity here resolves to Context's method, not this object's
        // two-argument one.
        context.applicationContext.apply {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }


    fun getPersonTodayMeetingsCount(person: PersonInterface): Int {
        // Every matching face between midnight and now counts, so two faces of the same person
        // today give 2.
        return repo.faces.allInTimeFrame(Date().startOfDay().time, Date().time).filter { it.personId == person.id }.size
    }

    fun getPersonMeetingsCount(person: PersonInterface): Int {
        return person.meetings.size
    }

    private fun findImageForMeeting(personId: String): String? {
        // This returns null when the contact is unknown or has no meetings. The first meeting is
        // the same one getLatestMeetingMessage treats as latest.
        return repo.people.getContact(personId)?.meetings?.firstOrNull()?.imageId
    }

    /**
     * Any response other than Success, such as a failure, maps to null.
     */
    internal fun extractBitmap(response: ImageLoaderLogic.CallbackValue): Bitmap? {
        return if (response is ImageLoaderLogic.CallbackValue.Success) {
            response.bitmap.toCircleBitmap()
        } else null
    }

    private fun Bitmap.toCircleBitmap(): Bitmap {
        // An opaque circle is drawn first; then SRC_IN keeps the source pixels only where the
        // circle is, leaving the rest transparent. The radius comes from the width, so a 100x100
        // bitmap gets a circle centred at (50,50) with radius 50 that touches every edge.
        val output = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        // Only the full alpha of this colour survives SRC_IN. It is a Long literal, hence the
        // toInt below.
        val color = 0xff424242
        val paint = Paint()
        val rect = Rect(0, 0, this.width, this.height)

        paint.isAntiAlias = true

        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color.toInt()

        canvas.drawCircle(
                this.width.div(2).toFloat(),
                this.height.div(2).toFloat(),
                (this.width.div(2).toFloat()),
                paint
        )

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(this, rect, rect, paint)

        return output
    }


    internal fun getContent(pi: PersonInterface, disposeBag: CompositeDisposable, onReady: (msg: String) -> Unit) {
        if (pi.isRecognized) {
            // When the Maybe has a value, that reminder is used; an error gives an empty message;
            // completion with no value falls back to the latest meeting. If the bag is disposed
            // before any of these, onReady never runs and nothing is posted.
            ReminderLogic.reminderRepository.getLatestActiveReminderMaybe(pi.id)
                .subscribe({ reminder ->
                    onReady(getReminder(reminder, pi))
                }, {
                    onReady("")
                }, {
                    // OnComplete handle it as onSuccess
                    onReady(getLatestMeetingMessage(pi))
                })
                .disposedBy(disposeBag)
        } else {
            onReady("Click here to add to your Address Book")
        }
    }

    internal fun getReminder(reminder: Reminder, pi: PersonInterface): String {
        // A reminder from the active query is still replaced by the meeting text if its text is
        // empty or it has a close date.
        return if (isActiveReminder(reminder)) {
            reminder.reminderText
        } else {
            getLatestMeetingMessage(pi)
        }
    }

    private fun isActiveReminder(reminder: Reminder): Boolean {
        return reminder.reminderText.isNotEmpty() && (reminder.dateClosed == null)
    }

    internal fun getLatestMeetingMessage(pi: PersonInterface): String {
        val latestMeeting = pi.meetings.firstOrNull()
        var latestMeetingMsg = ""

        latestMeeting?.let {
            // The timestamp is in seconds and is scaled to milliseconds. The date prefix is added
            // only when the meeting was not today, so a meeting today at "Cafe" gives "Last met at
            // Cafe". An older meeting with no location gives "Last met on <date> " with a trailing
            // space.
            if (Date(it.timestamp.times(1000)).startOfDay() != Date().startOfDay()) {
                latestMeetingMsg = "on ${it.timestamp.times(1000).getTimestampToDate()} "
            }

            it.location?.displayString?.let { msg ->
                latestMeetingMsg += "at $msg"
            }
        }

        // This returns empty when there are no meetings, or when the meeting was today and has no
        // location.
        return if (latestMeetingMsg.isNotEmpty()) "Last met $latestMeetingMsg" else ""
    }

    internal fun notify(
            helper: NotificationHelper, id: Int, title: String, content: String, bitmap: Bitmap?, bundle: Bundle,
            actions: List<NotificationActionData> = emptyList()
    ) {
        val notificationBuilder = helper.notificationBuilder(id, bundle, actions).apply {
            setContentTitle(title)
            setContentText(content)
            setSmallIcon(R.drawable.ic_person_myme)
            priority = NotificationCompat.PRIORITY_MAX
            setAutoCancel(true)
            // Reposting under the same id updates the notification without alerting again.
            setOnlyAlertOnce(true)
            // The notification is removed after 30 minutes, that is 1,800,000 ms.
            setTimeoutAfter(30 * 60 * 1000L)

            color = ContextCompat.getColor(helper.context, R.color.colorPrimaryDark)
            setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        }

        bitmap?.let { notificationBuilder.setLargeIcon(bitmap) }

        // Posting with an id already shown replaces that notification.
        helper.notificationManager().notify(id, notificationBuilder.build())
    }
}
