/*
 * Checks that JalmetiaDatabase keeps documents in step with a device. DeviceSyncManager holds the
 * device's data, and DeviceInvoker hands each serverSync call to it. Changes are made in sessions
 * and committed. syncAndWait waits for one finishedSync event, and syncUntil syncs again and again
 * until a condition holds. The tests cover a container document (faces), an object document
 * (software upgrade), a query on a Container outside any document, and the diffs
 * PatchUtils.calculateDiff produces.
 */
package com.jalmetia.db

import com.android.volley.Response
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.interfaces.ControlEventListener
import com.interfaces.Invoker
import com.interfaces.helpers.Pair
import com.jalmetia.db.sync.SyncTriggers
import com.jalmetia.db.sync.containerBasedDoc.ContainersDocument
import com.jalmetia.db.sync.objectBasedDoc.ObjectDocument
import com.jalmetia.logic_myme.db.faces.FacesDocument
import com.jalmetia.syncDocs.swu.SoftwareUpgradeNextVersionState
import com.jalmetia.syncDocs.swu.StateEnum
import com.jalmetia.syncDocs.swu.SwuSyncObject
import com.jalmetia.syncDocs.faces.MyMeContact
import standin.DeviceSyncManager
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class DocumentSyncTest {

    /** Carries the app's REST calls to the device stand-in's sync manager. */
    private class DeviceInvoker(val device: DeviceSyncManager) : Invoker {
        override fun addEventListener(eventListener: ControlEventListener?) {}
        override fun getIsReady() = true
        override fun getIsReadyRx(): Observable<Boolean> = Observable.never()
        /**
         * Any path other than serverSync fails the test. The body is turned into JSON with gson,
         * and the device's reply goes to the success listener on the calling thread. The error
         * listener is never used.
         */
        override fun invokeAPI(baseUrl: String?, path: String?, method: String?, queryParams: MutableList<Pair>?, body: Any?,
                               headerParams: MutableMap<String, String>?, formParams: MutableMap<String, String>?, acceptHeader: String?,
                               contentTypes: Array<out String>?, successListener: Response.Listener<String>, errorListener: Response.ErrorListener?) {
            assertEquals("/SyncManager/serverSync", path)
            successListener.onResponse(device.serverSync(gson.toJson(body)))
        }
        override fun cancelImageRequest(imageTaskId: String?) {}
        override fun cancelDynamicMenuRequest() {}
    }

    /**
     * The subscription is made before start runs, so an event fired during start is not missed.
     * take(1) ends it after the first finishedSync, and the wait fails if none comes within ten
     * seconds.
     */
    private fun <T> syncAndWait(doc: ContainersDocument, start: () -> T) {
        val done = doc.finishedSync.take(1).test()
        start()
        done.awaitDone(10, TimeUnit.SECONDS).assertValueCount(1)
    }

    /** A sync already under way may finish first: sync again until the change has arrived. */
    private fun syncUntil(docName: String, arrived: () -> Boolean) {
        // Gives up after ten seconds without failing itself; the assert that follows each call is
        // what fails.
        val end = System.currentTimeMillis() + 10_000
        while (!arrived() && System.currentTimeMillis() < end) {
            JalmetiaDatabase.sync(docName)
            Thread.sleep(100)
        }
    }

    @Test
    fun seededContactAndMeetingReachTheAppAndAnEditReachesTheDevice() {
        val device = DeviceSyncManager()
        val parser = JsonParser()
        device.put("faces", listOf("address_book", "c1"), parser.parse("""{"id":"c1","metadata":{"name":"Noa"}}"""))
        device.put("faces", listOf("face_stream", "f1"), parser.parse("""{"id":"f1","timestamp":1700000000,"duration":42,"image_id":"img1"}"""))

        val faces = FacesDocument()
        JalmetiaDatabase.init(DeviceInvoker(device), RuntimeEnvironment.getApplication(), false)
            .setMainThreadDbStrategy(MainThreadDbStartegy.ALLOW)
            .registerDocument(faces, SyncTriggers())
        // The document must report ready within ten seconds before the test edits it.
        assertTrue(faces.isReadyRx.blockingAwait(10, TimeUnit.SECONDS))

        // first sync: the app starts over and takes the device's copy; a contact added before it goes to the device
        syncAndWait(faces) {
            JalmetiaDatabase.session().insert(faces.addressBook, "c2", MyMeContact(id = "c2", metadata = mutableMapOf("name" to "Tal"))).commit()
        }
        // Both seeded entries have reached the app's containers, with the duration read as a Long.
        assertEquals("Noa", faces.addressBook["c1"]!!.metadata["name"])
        assertEquals(42L, faces.faceStream["f1"]!!.duration)
        // The contact inserted in the app must show up in the device's address_book under its key.
        syncUntil("faces") { device.get("faces", listOf("address_book", "c2")) != null }
        assertEquals("Tal", device.get("faces", listOf("address_book", "c2", "metadata", "name"))!!.asString)

        // an edit made in a session is sent on commit
        syncAndWait(faces) {
            JalmetiaDatabase.session().update(faces.addressBook, "c1") { it.metadata["name"] = "Dana" }.commit()
        }
        syncUntil("faces") { device.get("faces", listOf("address_book", "c1", "metadata", "name"))?.asString == "Dana" }
        assertEquals("Dana", device.get("faces", listOf("address_book", "c1", "metadata", "name"))!!.asString)

        // a field the device changes comes back as a patch inside the stored contact
        device.put("faces", listOf("address_book", "c1", "image_ids"), parser.parse("""{"img1":1}"""))
        // Only image_ids changed on the device, so the name set earlier in the app must survive
        // the patch.
        syncAndWait(faces) { JalmetiaDatabase.sync("faces") }
        syncUntil("faces") { faces.addressBook["c1"]!!.imageIds == mapOf("img1" to 1) }
        assertEquals(mapOf("img1" to 1), faces.addressBook["c1"]!!.imageIds)
        assertEquals("Dana", faces.addressBook["c1"]!!.metadata["name"])
    }

    @Test
    fun upgradeStateFromTheDeviceAndTheUsersApprovalSyncAsAnObjectDocument() {
        val device = DeviceSyncManager()
        device.put("software_upgrade", listOf("next_version_state"), JsonParser().parse("""{"arm_version":"2.1","state":"downloaded"}"""))
        val swu = ObjectDocument("software_upgrade", SwuSyncObject::class.java,
            { it.copy(nextVersionState = it.nextVersionState?.copy()) }, "39.0.0", false)
        // Subscribed before init. skip(1) drops the first value, and the filter waits for one that
        // carries the device's state.
        val synced = swu.dataRx.skip(1).filter { it.nextVersionState != null }.take(1).test()
        JalmetiaDatabase.init(DeviceInvoker(device), RuntimeEnvironment.getApplication(), false)
            .setMainThreadDbStrategy(MainThreadDbStartegy.ALLOW)
            .registerDocument(swu, SyncTriggers())
            .sync("software_upgrade")
        synced.awaitDone(10, TimeUnit.SECONDS)
        assertEquals("2.1", swu.data.nextVersionState!!.armVersion)
        assertEquals(StateEnum.downloaded, swu.data.nextVersionState!!.state)

        val sent = { device.get("software_upgrade", listOf("next_version_state", "user_approved_install")) }
        // No sync is asked for here. The loop polls the device every 20 ms for up to ten seconds
        // until the committed approval arrives.
        JalmetiaDatabase.session().update(swu) { it.nextVersionState!!.userApprovedInstall = true }.commit()
        val end = System.currentTimeMillis() + 10_000
        while (sent() == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(true, sent()!!.asBoolean)
    }

    @Test
    fun queryOverContainerFollowsCommittedSessions() {
        JalmetiaDatabase.setMainThreadDbStrategy(MainThreadDbStartegy.ALLOW) // as the app sets it
        val contacts = Container("people", MyMeContact::class.java, { x: MyMeContact -> x.deepCopy() },
            object : TypeToken<Map<String, MyMeContact>>() {}.type) // a container outside the synced documents
        // awaitCount counts the lists emitted so far: one on subscribe, then one for each commit
        // that follows.
        val named = contacts.query.whereStr({ it.metadata["name"] ?: "" }) { isEqualTo("Noa") }.returnAsObservableOfList.test()
        named.awaitCount(1)

        JalmetiaDatabase.session(sameThread = true)
            .insert(contacts, "c1", MyMeContact(id = "c1", metadata = mutableMapOf("name" to "Noa")))
            .insert(contacts, "c2", MyMeContact(id = "c2", metadata = mutableMapOf("name" to "Tal")))
            .commit()
        named.awaitCount(2)
        // Two entries were inserted in one commit, and the new list holds only the one whose name
        // matches.
        assertEquals(listOf("c1"), named.values().last().map { it.id })

        JalmetiaDatabase.session(sameThread = true).update(contacts, "c1") { it.metadata["name"] = "Dana" }.commit()
        named.awaitCount(3)
        // After the rename nothing matches, yet the container still holds both entries, listed in
        // insertion order.
        assertEquals(emptyList<String>(), named.values().last().map { it.id })
        assertEquals(listOf("c1", "c2"), contacts.queryBuilder().returnAsList().map { it.id })
    }

    @Test
    fun diffOfContainerMapsNamesAddedRemovedAndChangedFields() {
        val before = mapOf("c1" to MyMeContact(id = "c1", metadata = mutableMapOf("name" to "Noa")), "c2" to MyMeContact(id = "c2"))
        val after = mapOf("c1" to MyMeContact(id = "c1", metadata = mutableMapOf("name" to "Dana")), "c3" to MyMeContact(id = "c3"))
        // Each diff carries the path of keys from the map key down to the field. A removed key
        // gives DELETE with no value, a new key gives CREATE with the whole object, and a changed
        // field gives UPDATE with only the new value. Here they come in that order.
        val diffs = PatchUtils.calculateDiff(before, after).map { Triple(it.fields, it.op, it.value) }
        assertEquals(listOf(
            Triple(listOf("c2"), Op.DELETE, null),
            Triple(listOf("c3"), Op.CREATE, after["c3"]),
            Triple(listOf("c1", "metadata", "name"), Op.UPDATE, "Dana")
        ), diffs)
        // On a single object the path starts at the field itself, and the enum value is carried as
        // it is.
        val state = PatchUtils.calculateDiff(SoftwareUpgradeNextVersionState(state = StateEnum.downloading), SoftwareUpgradeNextVersionState(state = StateEnum.downloaded))
        assertEquals(listOf(Triple(listOf("state"), Op.UPDATE, StateEnum.downloaded)), state.map { Triple(it.fields, it.op, it.value) })
    }
}
