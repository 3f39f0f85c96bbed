/*
 * Exercises the people, group, name-picking and external-group screens over one seeded database.
 * The seed holds contacts Ann ("a") and Bob ("b"), group Family ("g") holding Ann, and a face
 * whose image maps to person "u", who has no contact. Each test opens a screen, acts on rows found
 * by their text, and waits with `until` for the database or repo to show the change. Launches are
 * read from the application's queue through `started`, one per call and in order. The last test
 * collects the refusals: duplicate names, an emptied group, a missing group and an already
 * imported link.
 */
package com.jalmetia.myme.v6.activities.people

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.Seed.commit
import com.jalmetia.myme.Seed.find
import com.jalmetia.myme.Seed.open
import com.jalmetia.myme.Seed.row
import com.jalmetia.myme.v6.activities.confirmPerson.ConfirmPersonActivity
import com.jalmetia.myme.v6.activities.editAddTag.createTag.CreateTagActivity
import com.jalmetia.myme.v6.activities.editAddTag.createTag.CreateTagViewModel
import com.jalmetia.myme.v6.activities.editAddTag.editTag.TagMembersActivity
import com.jalmetia.myme.v6.activities.external.ExternalLoginDialogActivity
import com.jalmetia.myme.v6.activities.external.ExternalTagActivity
import com.jalmetia.myme.v6.activities.groupsPicker.GroupsPickerActivity
import com.jalmetia.myme.v6.activities.namePicker.NamePickerActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import com.jalmetia.myme.v6.activities.tagView.TagActivity
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.faces.MyMeFace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StartedServices
import start.PhoneRunner

@RunWith(PhoneRunner::class)
class PeopleScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)

    /**
     * Runs before each test, so every test starts from the same seeded data.
     */
    @Before
    fun seed() {
        commit {
            insert(db.faces.addressBook, "a", NewInstances.myMeContact("a", name = "Ann"))
            insert(db.faces.addressBook, "b", NewInstances.myMeContact("b", name = "Bob"))
            insert(db.faces.groups, "g", NewInstances.myMeGroup(name = "Family", id = "g", peopleIds = setOf("a")))
            // Maps image img-u to person u, who is not in the address book, which is what leaves u
            // unrecognised.
            insert(db.faces.imageToContactMapping, "img-u", "u")
        }
        // after its mapping: the face stream's query reads it once per face
        commit { insert(db.faces.faceStream, "f", MyMeFace("f", System.currentTimeMillis(), 1, "img-u")) }
        // No test starts until the computed people data lists u as unrecognised.
        until { db.computedData.people.getUnrecognized().containsKey("u") }
    }

    /**
     * Every wait in this class polls through Seed.until with the started services.
     */
    private fun until(condition: () -> Boolean) = Seed.until(services, condition)

    /**
     * Waits until the list view exists and holds a view with the text, then returns Seed.row of
     * that match.
     */
    private fun Activity.row(list: Int, text: String): View {
        until { findViewById<View>(list)?.let { find(it, text) } != null }
        return row(find(findViewById(list), text)!!)
    }

    /**
     * Clicks the menu item through the activity's shadow.
     */
    private fun Activity.menu(id: Int) = shadowOf(this).clickMenuItem(id)

    private fun started(): Intent {
        // Peeking does not consume, so the wait only checks that something was launched.
        until { shadowOf(app).peekNextStartedActivity() != null }
        // `nextStartedActivity` removes the intent, so successive calls return launches in order.
        return shadowOf(app).nextStartedActivity
    }

    private fun startedName() = started().component!!.className

    /**
     * Fills the latest AlertDialog's `edit_text`, confirms it, and idles so the answer is handled
     * before the next step. It fails if that dialog has no `edit_text`.
     */
    private fun answerDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_text)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * `first` throws NoSuchElementException when no group has that name.
     */
    private fun groupNamed(name: String) = repo.groups.allAsArray().first { it.name == name }

    @Test
    fun peopleTabListsContactsGroupsAndUnknownFacesAndOpensThem() {
        val people = open(PeopleActivity::class.java)
        people.row(R.id.recycler_view_contacts, "Bob").performClick()
        assertEquals(PersonActivity::class.java.name, startedName())
        val tabs = people.findViewById<TabLayout>(R.id.people_tabLayout)
        // Tab 1 lists groups; tab 2 below lists unknown faces.
        tabs.getTabAt(1)!!.select()
        people.row(R.id.recycler_view_groups, "Family").performClick()
        assertEquals(TagActivity::class.java.name, startedName())
        tabs.getTabAt(2)!!.select()
        // Only u is unrecognised, so the list has exactly one child.
        until { people.findViewById<RecyclerView>(R.id.recycler_view_unknown)?.childCount == 1 }
        people.findViewById<RecyclerView>(R.id.recycler_view_unknown).getChildAt(0).findViewById<View>(R.id.add_btn).performClick()
        // The add button launches with `person_id` set to u.
        assertEquals("u", started().getStringExtra("person_id"))
    }

    @Test
    fun unknownFaceGetsANameFromThePicker() {
        val picker = open(NamePickerActivity::class.java, NamePickerActivity.createIntent(app, "u"))
        val toolbar = picker.findViewById<Toolbar>(R.id.toolbar)
        // The search item may not be in the toolbar menu at first, so the test waits for it.
        until { toolbar.menu.findItem(R.id.action_search) != null }
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery("Uma", true)
        // Submitting the query (second argument true) names u and finishes the picker.
        until { picker.isFinishing }
        // The name is stored in the metadata of an address-book entry for u, who had none before.
        assertEquals("Uma", db.faces.addressBook["u"]!!.metadata[MyMeMetaDataLabel.NAME.dbValue])
        assertEquals(PersonActivity::class.java.name, startedName())
    }

    @Test
    fun confirmingAFaceAddsItToThePerson() {
        val confirm = open(ConfirmPersonActivity::class.java, ConfirmPersonActivity.createIntent(app, "a", "img-n"))
        assertEquals("Is this Ann?", confirm.title.toString())
        confirm.findViewById<View>(R.id.yes_btn).performClick()
        assertTrue(confirm.isFinishing)
        // The confirmed image img-n is added to Ann's imageIds.
        until { db.faces.addressBook["a"]!!.imageIds.containsKey("img-n") }
    }

    @Test
    fun groupScreenShowsMembersAndOpensMemberEditing() {
        val tag = open(TagActivity::class.java, TagActivity.createIntent("g", app))
        assertEquals("Family", tag.findViewById<EditText>(R.id.group_name).text.toString())
        tag.row(R.id.members_recycler_view, "Ann")
        tag.menu(R.id.group_members_button)
        assertEquals(TagMembersActivity::class.java.name, startedName())
    }

    @Test
    fun memberEditingAddsAndRemovesPeople() {
        val edit = open(TagMembersActivity::class.java, TagMembersActivity.createIntent("g", app))
        // Bob, not a member, is added; Ann, the only member, is removed next, leaving just "b".
        edit.row(R.id.sources_recycler, "Bob").performClick()
        edit.row(R.id.sources_recycler, "Ann").performClick()
        until { edit.viewModel.membersList.map { it.key } == listOf("b") }
        edit.menu(R.id.action_done)
        assertTrue(edit.isFinishing)
        // Done writes the new membership to the stored group.
        until { db.faces.groups["g"]!!.contactIds.keys == setOf("b") }
    }

    @Test
    fun newGroupWithTwoMembersIsCreated() {
        val create = open(CreateTagActivity::class.java)
        create.findViewById<EditText>(R.id.edit_text).setText("Work")
        // Confirming the name is what reveals the member list.
        create.findViewById<View>(R.id.done_btn).performClick()
        create.row(R.id.sources_recycler, "Ann").performClick()
        create.row(R.id.sources_recycler, "Bob").performClick()
        // Both picks must reach the view model before Done.
        until { ViewModelProviders.of(create)[CreateTagViewModel::class.java].streamableTagMembers.size == 2 }
        create.menu(R.id.action_done)
        until { create.isFinishing }
        // Looked up by name because the new group's id is not known here.
        assertEquals(setOf("a", "b"), groupNamed("Work").peopleIds.toSet())
    }

    @Test
    fun groupsPickerMovesAPersonOutOfAGroupAndIntoANewOne() {
        val picker = open(GroupsPickerActivity::class.java, GroupsPickerActivity.createIntent(app, "a"))
        // Ann is in Family, so clicking it takes her out.
        picker.row(R.id.recycler_groups_picker, "Family").performClick()
        // Typed without submitting; `new_group` then creates Friends with Ann in it.
        picker.findViewById<android.widget.SearchView>(R.id.search_view).setQuery("Friends", false)
        picker.findViewById<View>(R.id.new_group).performClick()
        picker.menu(R.id.action_done)
        until { picker.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Ann left Family and is now the only member of Friends.
        assertFalse("a" in db.faces.groups["g"]!!.contactIds)
        assertEquals(setOf("a"), groupNamed("Friends").peopleIds.toSet())
    }

    @Test
    fun groupsPickerStillOffersDoneForAChangeMadeBeforeARotation() {
        val picker = Robolectric.buildActivity(GroupsPickerActivity::class.java, GroupsPickerActivity.createIntent(app, "a")).setup().visible()
        picker.get().row(R.id.recycler_groups_picker, "Family").performClick()
        // `recreate()` rebuilds the activity as a rotation does; the deselection made before it
        // must survive.
        val rotated = picker.recreate().get()
        rotated.row(R.id.recycler_groups_picker, "Family")
        // A fresh RoboMenu filled by `onCreateOptionsMenu` shows whether Done is offered.
        assertTrue(RoboMenu(rotated).also { rotated.onCreateOptionsMenu(it) }.findItem(R.id.action_done).isVisible)
    }

    @Test
    fun googleDriveFolderIsImportedAsAnExternalGroup() {
        val external = open(ExternalTagActivity::class.java, ExternalTagActivity.createIntent(ExternalTagSource.GoogleDrive, app))
        external.menu(R.id.importButton)
        // The first dialog takes the folder link and the second the group name.
        answerDialog("https://drive.example/folder/1")
        answerDialog("Team")
        external.row(R.id.tags_recycler, "Team")
        assertTrue(repo.external.all().values.any { it.link == "https://drive.example/folder/1" })
    }

    @Test
    fun socialLoginAsksForCredentialsInTheLoginDialog() {
        val external = open(ExternalTagActivity::class.java, ExternalTagActivity.createIntent(ExternalTagSource.Facebook, app))
        external.findViewById<View>(R.id.login_btn).performClick()
        // The login dialog is started for a result, so it is read from that queue.
        until { shadowOf(external).peekNextStartedActivityForResult() != null }
        val login = open(ExternalLoginDialogActivity::class.java, shadowOf(external).nextStartedActivityForResult.intent)
        login.findViewById<EditText>(R.id.et_username).setText("ann")
        login.findViewById<View>(R.id.login_btn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The typed user name comes back in the result under `user_name`.
        assertEquals("ann", shadowOf(login).resultIntent.getStringExtra("user_name"))
    }

    @Test
    fun duplicateNamesEmptyMembersMissingGroupsAndKnownLinksAreRefused() {
        val create = open(CreateTagActivity::class.java)
        create.findViewById<EditText>(R.id.edit_text).setText("family")
        create.findViewById<View>(R.id.done_btn).performClick()
        // "family" differs from the seeded Family only in case and is still refused.
        until { create.findViewById<TextInputLayout>(R.id.text_input_layout).error == "\"family\" already exists" }
        // The member list never appears after a refused name.
        assertNull(create.findViewById<View>(R.id.sources_recycler))

        val search = open(GroupsPickerActivity::class.java, GroupsPickerActivity.createIntent(app, "b")).findViewById<android.widget.SearchView>(R.id.search_view)
        search.setQuery("FAMILY", false)
        // The name check ignores case: FAMILY disables creating a group, while Gym enables it.
        assertFalse(search.rootView.findViewById<View>(R.id.new_group).isEnabled)
        search.setQuery("Gym", false)
        assertTrue(search.rootView.findViewById<View>(R.id.new_group).isEnabled)

        val edit = open(TagMembersActivity::class.java, TagMembersActivity.createIntent("g", app))
        edit.row(R.id.sources_recycler, "Ann").performClick()
        // Ann was the only member, so removing her empties the list.
        until { edit.viewModel.membersList.isEmpty() }
        edit.menu(R.id.action_done)
        shadowOf(Looper.getMainLooper()).idle()
        // Done with no members keeps the screen open and leaves the stored group unchanged.
        assertFalse(edit.isFinishing)
        assertEquals(setOf("a"), db.faces.groups["g"]!!.contactIds.keys)

        // An unknown group id makes TagActivity finish already during create.
        assertTrue(Robolectric.buildActivity(TagActivity::class.java, TagActivity.createIntent("nope", app)).create().get().isFinishing)

        val link = "https://drive.example/folder/2"
        // Imported through the repo first, so the link is already known when the screen is used.
        repo.external.importFromGoogleDrive(link, "Old")
        until { repo.external.all().values.any { it.link == link } }
        open(ExternalTagActivity::class.java, ExternalTagActivity.createIntent(ExternalTagSource.GoogleDrive, app)).menu(R.id.importButton)
        answerDialog(link)
        // After a known link no name prompt follows, since the latest dialog has no `edit_text`.
        assertNull((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.edit_text))
        // The link is still stored only once.
        assertEquals(1, repo.external.all().values.count { it.link == link })
    }
}
