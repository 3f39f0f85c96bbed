/*
 * Walks one seeded person, Ann, through her profile and the screens it opens: meetings,
 * appearances, tags, reminders, editing, and linking to a phone contact. `personJobs` runs these
 * steps in one fixed order on the same data, so later steps see earlier changes. For example, the
 * edit renames Ann to Anna, the link dialog title then shows Anna, and the delete comes last
 * because it removes her. This class does its own waiting with `until` and `settle`, which idle
 * the main looper and sleep in short steps; `open` settles after building each activity.
 * PhoneContacts serves the contacts authority for the linking step.
 */
package com.jalmetia.myme.v6.activities.personView

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.extensions.faces.addImage
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.personView.personAppearances.PersonAppearancesActivity
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenActivity
import com.jalmetia.myme.v6.activities.personView.personMeetings.PersonMeetingsActivity
import com.jalmetia.myme.v6.activities.personView.personReminders.PersonRemindersActivity
import com.jalmetia.myme.v6.activities.personView.personTags.PersonTagsActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeFace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import start.PhoneRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(PhoneRunner::class)
class PersonScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 5,000 ms: idle the main looper, check the condition, then sleep 20 ms. It
     * returns false on timeout instead of throwing, so callers wrap it in assertTrue.
     */
    private fun until(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Ten rounds of idling and a 20 ms sleep, about 200 ms, for effects that have no condition to
     * wait on.
     */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** Ann: two photos, two phones, an e-mail, one meeting, in group Family. */
    private fun seed() {
        // Ann gets img-1 as her profile image and img-2 as a second positive image. Both phones go
        // into one comma-separated value, which the profile shows as two numbers.
        val ann = NewInstances.myMeContact("a", profileImageId = "img-1", name = "Ann").apply {
            addImage("img-2", ImagePositiveness.YES)
            addMetaData(MyMeMetaDataLabel.PHONES, "555-0101,555-0102")
            addMetaData(MyMeMetaDataLabel.EMAILS, "ann@example.com")
        }
        // All inserts go into one session and are committed together.
        val s = JalmetiaDatabase.session()
        s.insert(db.faces.addressBook, "a", ann)
        s.insert(db.faces.groups, "g", NewInstances.myMeGroup(name = "Family", id = "g", peopleIds = setOf("a")))
        s.insert(db.faces.imageToContactMapping, "img-1", "a")
        s.insert(db.faces.imageToContactMapping, "img-2", "a")
        s.insert(db.faces.faceStream, "f1", MyMeFace("f1", 1_600_000_000, 60, "img-1"))
        val latch = CountDownLatch(1)
        // The commit callback releases the latch, and the test fails if it does not come within 10
        // seconds.
        s.commit { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        // Then waits for the computed data to list f1 as Ann's only meeting, so screens opened
        // next can show it.
        assertTrue(until { db.computedData.people.getSortedMeetings("a") == listOf("f1") })
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { settle() }

    /**
     * Waits until the name starts with "Ann", which still holds after she is renamed Anna.
     */
    private fun profile(): PersonActivity = open(PersonActivity::class.java, PersonActivity.createIntent("a", app)).also {
        assertTrue(until { it.findViewById<TextView>(R.id.profile_name).text.startsWith("Ann") })
    }

    /**
     * Builds a fresh menu on each call, so visibility reflects the activity's current state.
     */
    private fun menu(activity: Activity) = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }

    /**
     * Clicks, settles, then opens whatever activity the screen launched, using its class name and
     * intent.
     */
    private fun follow(screen: Activity, button: View): Activity {
        button.performClick()
        settle()
        val intent = shadowOf(screen).nextStartedActivity
        return open(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }

    /** The jobs run in turn on one seeded person as a user would go through them, the delete last. */
    @Test
    fun personJobs() {
        seed()
        val screen = profile()
        profileShowsPersonAndGroupAndItsButtonsCallTextAndMail(screen)
        // The meetings list is reached through the `link_all` inside the conversations block.
        meetingsScreenListsTheMeeting(follow(screen, screen.findViewById<View>(R.id.fl_person_activity_conversations).findViewById(R.id.link_all)))
        photoDetachedOnAppearancesGoesToThisIsnt(follow(screen, screen.findViewById(R.id.show_all_appearances)))
        // Must run before the edit step, which removes Ann from Family.
        groupsScreenListsThePersonsGroups()
        reminderAddedOnItsScreenShowsOnTheProfile(follow(screen, screen.findViewById(R.id.no_reminders)))
        // Renames Ann to Anna, the name the link dialog below expects.
        editedNamePhonesEmailsAndGroupsAreSaved()
        // Last, because it deletes Ann.
        linkFoundPhoneContactThenUnlinkAndDelete()
    }

    private fun profileShowsPersonAndGroupAndItsButtonsCallTextAndMail(screen: Activity) {
        // The profile shows the first of the two phones.
        assertEquals("555-0101", screen.findViewById<TextView>(R.id.contact_phone).text.toString())
        assertEquals("Family", (screen.findViewById<FlexboxLayout>(R.id.tags_container).getChildAt(0) as TextView).text.toString())
        // Two numbers: a chooser, the second picked.
        for ((button, uri) in listOf(R.id.action_phone to "tel:555-0102", R.id.action_message to "sms:555-0102",
                R.id.action_email to "mailto:ann@example.com")) {
            screen.findViewById<View>(button).performClick()
            settle()
            // Position 1 picks the second number; there is one e-mail address, so no chooser is
            // expected for mail.
            if (button != R.id.action_email) (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
            settle()
            // The launched intent's data carries the scheme and the chosen value.
            assertEquals(uri, shadowOf(screen).nextStartedActivity.data.toString())
        }
    }

    private fun linkFoundPhoneContactThenUnlinkAndDelete() {
        // Registers PhoneContacts for the contacts authority, so the app's contact queries read
        // its row.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        val screen = profile()
        // Nothing is linked yet, so the link action is offered.
        assertTrue(menu(screen).findItem(R.id.link_contact).isVisible)
        screen.onOptionsItemSelected(RoboMenuItem(R.id.link_contact))
        settle()
        val found = ShadowDialog.getLatestDialog()
        // The title names Anna, the person's name from the earlier edit.
        assertEquals("Link to Anna?", found.findViewById<TextView>(R.id.link_to_contact_title).text.toString())
        found.findViewById<View>(R.id.btn_link_to_contact).performClick()
        // Linking stores a phone contact on the person.
        assertTrue(until { !repo.people["a"].androidContact.isNullOrEmpty() })
        assertTrue(menu(screen).findItem(R.id.unlink_contact).isVisible)

        screen.onOptionsItemSelected(RoboMenuItem(R.id.unlink_contact))
        // Unlinking clears it, and the link action is offered again.
        assertTrue(until { repo.people["a"].androidContact.isNullOrEmpty() })
        assertTrue(menu(screen).findItem(R.id.link_contact).isVisible)

        // Delete asks for confirmation, and the positive button carries it out.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.detail_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(until { screen.isFinishing })
        assertNull(db.faces.addressBook["a"])
    }

    private fun meetingsScreenListsTheMeeting(screen: Activity) {
        assertEquals("Meetings with Ann", screen.findViewById<TextView>(R.id.title_activity).text.toString())
        assertTrue(until { screen.findViewById<RecyclerView>(R.id.all_meetings_recycler).adapter!!.itemCount == 1 })
    }

    private fun photoDetachedOnAppearancesGoesToThisIsnt(screen: Activity) {
        val list = screen.findViewById<RecyclerView>(R.id.appearances_recycler)
        // Two appearances, img-1 and img-2.
        assertTrue(until { list.childCount == 2 })
        // Opens the second appearance and detaches it from Ann.
        list.getChildAt(1).findViewById<View>(R.id.image).performClick()
        settle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.detach_pic).performClick()
        // Detaching shows the this_isnt section and records one negative image.
        assertTrue(until { screen.findViewById<View>(R.id.this_isnt_layout).visibility == View.VISIBLE })
        assertEquals(1, repo.people["a"].negativeImages.size)
    }

    private fun editedNamePhonesEmailsAndGroupsAreSaved() {
        val screen = open(PersonEditScreenActivity::class.java, PersonEditScreenActivity.createIntent(repo.people["a"], app))
        val phones = screen.findViewById<RecyclerView>(R.id.edit_screen_phone_recycler_view)
        assertTrue(until { phones.childCount == 2 })
        // The first number is cleared and the second replaced; only 555-0199 is then expected, so
        // an emptied entry is dropped.
        phones.getChildAt(0).findViewById<EditText>(R.id.edit_phone_number).setText("")
        phones.getChildAt(1).findViewById<EditText>(R.id.edit_phone_number).setText("555-0199")
        screen.findViewById<EditText>(R.id.editName).setText("Anna")
        val emails = screen.findViewById<RecyclerView>(R.id.edit_screen_email_recycler_view)
        // The add button on the first e-mail row adds a second, empty row.
        emails.getChildAt(0).findViewById<View>(R.id.edit_email_add).performClick()
        assertTrue(until { emails.childCount == 2 })
        emails.getChildAt(1).findViewById<EditText>(R.id.edit_email_number).setText("ann@work.example")
        val groups = screen.findViewById<RecyclerView>(R.id.edit_screen_groups_recycler_view)
        assertTrue(until { groups.childCount == 1 })
        assertEquals("Family", groups.getChildAt(0).findViewById<TextView>(R.id.edit_screen_group_name).text.toString())
        // The trash button removes Family from the person.
        groups.getChildAt(0).findViewById<View>(R.id.edit_screen_group_trash).performClick()
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_done))
        assertTrue(until { screen.isFinishing })
        assertEquals(listOf("555-0199"), repo.people["a"].phones)
        // The original e-mail is kept and the new one appended after it.
        assertEquals(listOf("ann@example.com", "ann@work.example"), repo.people["a"].emails)
        assertEquals("Anna", repo.people["a"].displayName)
        // Group removal is awaited separately, while the other fields are checked as soon as the
        // screen finishes.
        assertTrue(until { repo.groups.allContainingPerson("a").isEmpty() })
    }

    private fun groupsScreenListsThePersonsGroups() {
        // Opened directly with the person id extra, not through the profile.
        val screen = open(PersonTagsActivity::class.java, Intent(app, PersonTagsActivity::class.java).putExtra(PersonTagsActivity.KEY_PERSON_ID, "a"))
        assertEquals("Tags of Ann", screen.findViewById<TextView>(R.id.title_activity).text.toString())
        assertTrue(until { screen.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 1 })
    }

    private fun reminderAddedOnItsScreenShowsOnTheProfile(screen: Activity) {
        // The list starts with one row, which holds the input for a new reminder.
        val row = screen.findViewById<RecyclerView>(R.id.recycler_reminders).also { list -> assertTrue(until { list.childCount == 1 }) }.getChildAt(0)
        // Clicked while the text is still empty, so no reminder is added by this click.
        row.findViewById<View>(R.id.add_btn).performClick() // empty text: refused
        row.findViewById<EditText>(R.id.new_reminder_text).setText("Ask about the trip")
        row.findViewById<View>(R.id.add_btn).performClick()
        // One more item appears after a non-empty reminder is added.
        assertTrue(until { screen.findViewById<RecyclerView>(R.id.recycler_reminders).adapter!!.itemCount == 2 })

        // A fresh profile shows the reminder in its first slot and hides the second.
        val first = profile().findViewById<View>(R.id.reminder1)
        assertTrue(until { first.visibility == View.VISIBLE })
        assertEquals("Ask about the trip", first.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(View.GONE, (first.parent as View).findViewById<View>(R.id.reminder2).visibility)
    }

    /** The phone's contacts app: one contact, Ann, with a number. */
    class PhoneContacts : ContentProvider() {
        /**
         * Returns Ann's single row only when the selection does not mention mimetype; a
         * mimetype-filtered query gets an empty cursor.
         */
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("_id", "contact_id", "sourceid", "display_name", "photo_uri", "data1")).apply {
                if (where?.contains("mimetype") != true) addRow(arrayOf(7, 7, "src-7", "Ann", null, "555-0177"))
            }
        /**
         * Nothing to set up; returning true reports the provider as loaded.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are not kept: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }
}
