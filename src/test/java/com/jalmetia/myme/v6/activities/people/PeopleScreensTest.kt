package com.jalmetia.myme.v6.activities.people

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.Session
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.confirmPerson.ConfirmPersonActivity
import com.jalmetia.myme.v6.activities.namePicker.NamePickerActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import com.jalmetia.myme.v6.activities.tagView.TagActivity
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.faces.MyMeFace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(FreshAppRunner::class)
class PeopleScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun seed() {
        commit {
            insert(db.faces.addressBook, "a", NewInstances.myMeContact("a", name = "Ann"))
            insert(db.faces.addressBook, "b", NewInstances.myMeContact("b", name = "Bob"))
            insert(db.faces.groups, "g", NewInstances.myMeGroup(name = "Family", id = "g", peopleIds = setOf("a")))
            insert(db.faces.imageToContactMapping, "img-u", "u")
        }
        // the face comes after its mapping, as the face stream's query reads the mapping once per face
        commit { insert(db.faces.faceStream, "f", MyMeFace("f", System.currentTimeMillis(), 1, "img-u")) }
        until { db.computedData.people.getUnrecognized().containsKey("u") }
    }

    private fun commit(block: Session.() -> Unit) {
        val latch = CountDownLatch(1)
        JalmetiaDatabase.session().apply(block).commit { latch.countDown() }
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

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)) =
        Robolectric.buildActivity(cls, intent).setup().visible().get()

    private fun RecyclerView.clickRow(text: String) {
        until { (0 until childCount).any { getChildAt(it).hasText(text) } }
        (0 until childCount).map { getChildAt(it) }.first { it.hasText(text) }.performClick()
    }

    private fun View.hasText(text: String): Boolean {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }

    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun peopleTabListsContactsGroupsAndUnknownFacesAndOpensThem() {
        val people = open(PeopleActivity::class.java)
        people.findViewById<RecyclerView>(R.id.recycler_view_contacts).clickRow("Bob")
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(PersonActivity::class.java.name, nextStarted())

        val tabs = people.findViewById<TabLayout>(R.id.people_tabLayout)
        tabs.getTabAt(1)!!.select()
        people.findViewById<RecyclerView>(R.id.recycler_view_groups).clickRow("Family")
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(TagActivity::class.java.name, nextStarted())

        tabs.getTabAt(2)!!.select()
        until { people.findViewById<RecyclerView>(R.id.recycler_view_unknown)?.childCount == 1 }
        people.findViewById<RecyclerView>(R.id.recycler_view_unknown).getChildAt(0).findViewById<View>(R.id.add_btn).performClick()
        until { shadowOf(app).peekNextStartedActivity() != null }
        val namePicker = shadowOf(app).nextStartedActivity
        assertEquals(NamePickerActivity::class.java.name, namePicker.component!!.className)
        assertEquals("u", namePicker.getStringExtra("person_id"))
    }

    @Test
    fun unknownFaceGetsANameFromThePicker() {
        val picker = open(NamePickerActivity::class.java, NamePickerActivity.createIntent(app, "u"))
        until { picker.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search) != null }
        val search = picker.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("Uma", true)
        until { picker.isFinishing }
        assertEquals("Uma", db.faces.addressBook["u"]!!.metadata[MyMeMetaDataLabel.NAME.dbValue])
        assertEquals(PersonActivity::class.java.name, nextStarted())
    }

    @Test
    fun confirmingAFaceAddsItToThePersonAndClosesTheScreen() {
        val confirm = open(ConfirmPersonActivity::class.java, ConfirmPersonActivity.createIntent(app, "a", "img-n"))
        assertEquals("Is this Ann?", confirm.title.toString())
        confirm.findViewById<View>(R.id.yes_btn).performClick()
        assertTrue(confirm.isFinishing)
        until { db.faces.addressBook["a"]!!.imageIds.containsKey("img-n") }
    }
}
