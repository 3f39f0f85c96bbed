package com.jalmetia.myme.v6.activities.tagView

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.editAddTag.createTag.CreateTagActivity
import com.jalmetia.myme.v6.activities.editAddTag.createTag.CreateTagViewModel
import com.jalmetia.myme.v6.activities.editAddTag.editTag.TagMembersActivity
import com.jalmetia.myme.v6.activities.external.ExternalLoginDialogActivity
import com.jalmetia.myme.v6.activities.external.ExternalTagActivity
import com.jalmetia.myme.v6.activities.groupsPicker.GroupsPickerActivity
import com.jalmetia.myme.v6.activities.people.FreshAppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(FreshAppRunner::class)
class GroupScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun seed() {
        val s = JalmetiaDatabase.session()
        s.insert(db.faces.addressBook, "a", NewInstances.myMeContact("a", name = "Ann"))
        s.insert(db.faces.addressBook, "b", NewInstances.myMeContact("b", name = "Bob"))
        s.insert(db.faces.groups, "g", NewInstances.myMeGroup(name = "Family", id = "g", peopleIds = setOf("a")))
        val latch = CountDownLatch(1)
        s.commit { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent) =
        Robolectric.buildActivity(cls, intent).setup().visible().get()

    private fun View.hasText(text: String) =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    private fun RecyclerView.row(text: String): View {
        until { (0 until childCount).any { getChildAt(it).hasText(text) } }
        return (0 until childCount).map { getChildAt(it) }.first { it.hasText(text) }
    }

    private fun Activity.menu(id: Int) = shadowOf(this).clickMenuItem(id)

    private fun answerDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_text)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun groupNamed(name: String) = repo.groups.allAsArray().firstOrNull { it.name == name }

    @Test
    fun groupScreenShowsMembersAndOpensMemberEditing() {
        val tag = open(TagActivity::class.java, TagActivity.createIntent("g", app))
        assertEquals("Family", tag.findViewById<TextView>(R.id.group_name).text.toString())
        tag.findViewById<RecyclerView>(R.id.members_recycler_view).row("Ann")
        tag.menu(R.id.group_members_button)
        assertEquals(TagMembersActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun memberEditingAddsAndRemovesPeople() {
        val edit = open(TagMembersActivity::class.java, TagMembersActivity.createIntent("g", app))
        val sources = edit.findViewById<RecyclerView>(R.id.sources_recycler)
        sources.row("Bob").performClick()
        sources.row("Ann").performClick()
        until { edit.viewModel.membersList.map { it.key } == listOf("b") }
        edit.menu(R.id.menu_done)
        assertTrue(edit.isFinishing)
        until { db.faces.groups["g"]!!.contactIds.keys == setOf("b") }
    }

    @Test
    fun newGroupWithTwoMembersIsCreated() {
        val create = open(CreateTagActivity::class.java, Intent(app, CreateTagActivity::class.java))
        create.findViewById<EditText>(R.id.edit_text).setText("Work")
        create.findViewById<View>(R.id.done_btn).performClick()
        until { create.findViewById<RecyclerView>(R.id.sources_recycler) != null }
        val sources = create.findViewById<RecyclerView>(R.id.sources_recycler)
        sources.row("Ann").performClick()
        sources.row("Bob").performClick()
        until { ViewModelProviders.of(create)[CreateTagViewModel::class.java].streamableTagMembers.size == 2 }
        create.menu(R.id.action_done)
        until { create.isFinishing }
        assertEquals(setOf("a", "b"), groupNamed("Work")!!.peopleIds.toSet())
    }

    @Test
    fun groupsPickerMovesAPersonOutOfAGroupAndIntoANewOne() {
        val picker = open(GroupsPickerActivity::class.java, GroupsPickerActivity.createIntent(app, "a"))
        picker.findViewById<RecyclerView>(R.id.recycler_groups_picker).row("Family").performClick()
        picker.findViewById<android.widget.SearchView>(R.id.search_view).setQuery("Friends", false)
        picker.findViewById<View>(R.id.new_group).performClick()
        picker.menu(R.id.action_send)
        until { picker.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertTrue("a" !in db.faces.groups["g"]!!.contactIds)
        assertEquals(setOf("a"), groupNamed("Friends")!!.peopleIds.toSet())
    }

    @Test
    fun googleDriveFolderIsImportedAsAnExternalGroup() {
        val external = open(ExternalTagActivity::class.java, ExternalTagActivity.createIntent(ExternalTagSource.GoogleDrive, app))
        external.menu(R.id.importButton)
        answerDialog("https://drive.example/folder/1")
        answerDialog("Team")
        until { repo.external.all().values.any { it.link == "https://drive.example/folder/1" } }
        external.findViewById<RecyclerView>(R.id.tags_recycler).row("Team")
    }

    @Test
    fun socialLoginAsksForCredentialsInTheLoginDialog() {
        val external = open(ExternalTagActivity::class.java, ExternalTagActivity.createIntent(ExternalTagSource.Facebook, app))
        external.findViewById<View>(R.id.login_btn).performClick()
        until { shadowOf(external).peekNextStartedActivityForResult() != null }
        val login = open(ExternalLoginDialogActivity::class.java, shadowOf(external).nextStartedActivityForResult.intent)
        login.findViewById<EditText>(R.id.et_username).setText("ann")
        login.findViewById<EditText>(R.id.et_password).setText("secret")
        login.findViewById<View>(R.id.login_btn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("ann", shadowOf(login).resultIntent.getStringExtra("user_name"))
    }

    @Test
    fun groupRulesRejectDuplicateNamesEmptyMembersAndMissingGroups() {
        val create = open(CreateTagActivity::class.java, Intent(app, CreateTagActivity::class.java))
        create.findViewById<EditText>(R.id.edit_text).setText("family")
        create.findViewById<View>(R.id.done_btn).performClick()
        until { create.findViewById<TextInputLayout>(R.id.text_input_layout).error == "\"family\" already exists" }
        assertEquals(null, create.findViewById<View>(R.id.sources_recycler))

        val picker = open(GroupsPickerActivity::class.java, GroupsPickerActivity.createIntent(app, "b"))
        val search = picker.findViewById<android.widget.SearchView>(R.id.search_view)
        search.setQuery("FAMILY", false)
        assertFalse(picker.findViewById<View>(R.id.new_group).isEnabled)
        search.setQuery("Gym", false)
        assertTrue(picker.findViewById<View>(R.id.new_group).isEnabled)

        val edit = open(TagMembersActivity::class.java, TagMembersActivity.createIntent("g", app))
        edit.findViewById<RecyclerView>(R.id.sources_recycler).row("Ann").performClick()
        until { edit.viewModel.membersList.isEmpty() }
        edit.menu(R.id.menu_done)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(edit.isFinishing)
        assertEquals(setOf("a"), db.faces.groups["g"]!!.contactIds.keys)

        val missing = Robolectric.buildActivity(TagActivity::class.java, TagActivity.createIntent("nope", app)).create().get()
        assertTrue(missing.isFinishing)
    }

    @Test
    fun importingAnAlreadyImportedLinkIsRefused() {
        val link = "https://drive.example/folder/2"
        val latch = CountDownLatch(1)
        repo.external.importFromGoogleDrive(link, "Old") { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        val external = open(ExternalTagActivity::class.java, ExternalTagActivity.createIntent(ExternalTagSource.GoogleDrive, app))
        external.menu(R.id.importButton)
        answerDialog(link)
        assertEquals(null, (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.edit_text))
        assertEquals(1, repo.external.all().values.count { it.link == link })
    }
}
