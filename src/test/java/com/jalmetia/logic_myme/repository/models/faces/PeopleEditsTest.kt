/*
 * Checks that edits made through a contact's wrap() reach the faces document in db: renaming,
 * setting groups, merging one person into another and deleting. Each edit takes a completion
 * callback. await passes one that releases a latch and fails the test if it is not called within
 * ten seconds. Setup commits two contacts, a group and a mapping from an image id to contact b in
 * one session.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PeopleEditsTest {
    private fun await(block: (() -> Unit) -> Unit) {
        val latch = CountDownLatch(1)
        block { latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun renameGroupMergeAndDeleteReachTheFacesDocument() {
        val s = JalmetiaDatabase.session()
        s.insert(db.faces.addressBook, "a", NewInstances.myMeContact("a", name = "Ann"))
        s.insert(db.faces.addressBook, "b", NewInstances.myMeContact("b", profileImageId = "img-b", name = "Bob"))
        s.insert(db.faces.groups, "g", NewInstances.myMeGroup(name = "Family", id = "g"))
        s.insert(db.faces.imageToContactMapping, "img-b", "b")
        await { s.commit(it) }

        val ann = db.faces.addressBook["a"]!!.wrap()
        await { ann.setName("Anna", it) }
        assertEquals("Anna", db.faces.addressBook["a"]!!.metadata[MyMeMetaDataLabel.NAME.dbValue])

        await { ann.setGroups(setOf("g"), it) }
        // Group membership is stored on the group, keyed by contact id.
        assertTrue(db.faces.groups["g"]!!.contactIds.containsKey("a"))

        var merged: PersonInterface? = null
        // Merging b into ann keeps a. b is removed, its image mapping now points to a, and its
        // image id joins a's imageIds.
        await { done -> db.faces.addressBook["b"]!!.wrap().merge(ann) { merged = it; done() } }
        assertEquals("a", merged!!.id)
        assertNull(db.faces.addressBook["b"])
        assertEquals("a", db.faces.imageToContactMapping["img-b"])
        assertTrue(db.faces.addressBook["a"]!!.imageIds.containsKey("img-b"))

        await { db.faces.addressBook["a"]!!.wrap().delete(it) }
        assertNull(db.faces.addressBook["a"])
        // Deleting a also drops the image mapping that pointed to it.
        assertNull(db.faces.imageToContactMapping["img-b"])
    }
}
