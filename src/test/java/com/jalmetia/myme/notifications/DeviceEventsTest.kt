/*
 * Fills a DeviceSyncManager with face and notification documents, routes the device's sync and
 * merge-suggestion endpoints to it, then connects. The test checks the notifications, screens and
 * data changes the app produces. Each step waits through until, which runs the services and main
 * looper until its condition holds. Notifications are found by title among everything posted to
 * the NotificationManager. A tap is done by running HandleNotificationsService on the intent saved
 * in the notification's PendingIntent.
 */
package com.jalmetia.myme.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.jalmetia.ble.BleManager
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.lib_notifications.HandleNotificationsService
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.ImageCacheLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.v6.activities.me.MeActivity
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.DeviceApiRoutes
import standin.DeviceStandIn
import standin.DeviceSyncManager
import standin.StartedServices
import start.PhoneRunner
import java.util.UUID

/** What the app raises from what the connected device holds and reports. */
@RunWith(PhoneRunner::class)
class DeviceEventsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)
    private val device = DeviceStandIn(app, "F0:0D:00:00:5E:02")
    /**
     * Holds the documents the device serves. The serverSync route answers from it.
     */
    private val sync = DeviceSyncManager()

    @After
    fun stopDevice() = device.stop()

    /**
     * Stores the parsed json under container then key in the named document.
     */
    private fun put(doc: String, container: String, key: String, json: String) = sync.put(doc, listOf(container, key), JsonParser().parse(json))
    /**
     * The first posted notification whose title matches exactly, or null.
     */
    private fun titled(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
    private fun until(condition: () -> Boolean) = Seed.until(services, condition)

    /** An onboarded phone connects to its registered device, which is off its charger. */
    private fun connectOffTheCharger() {
        device.routes.registrationStatus = "registered_authenticated"
        device.routes.eulaAccepted = true
        // Set before start, so the device's first report has the charger off.
        device.chargerState = 0
        device.start()
        OnboardingLogic.setOnboardingPassed()
        BleManager.getInstance().userAskingToConnect()
    }

    @Test
    fun notificationsAndMergeSuggestionFromTheDevice() {
        // Contacts a (Ann Lee) and b (Ann L.), each with its own profile image mapped back to it.
        for ((id, name) in listOf("a" to "Ann Lee", "b" to "Ann L.")) {
            put("faces", "address_book", id, """{"id":"$id","image_ids":{"img-$id":1},"metadata":{"name":"$name","profile_image":"img-$id"}}""")
            put("faces", "face_to_contact_mapping", "img-$id", "\"$id\"")
        }
        // img-new is a second image mapped to a; the face stream entry below uses it.
        put("faces", "face_to_contact_mapping", "img-new", "\"a\"")
        // 8x8 bitmaps cached under the image ids that the awaited notifications and meetings refer
        // to.
        listOf("img-a", "img-new").forEach { ImageCacheLogic.mymeImages.saveImage(it, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) }
        // A face seen ten minutes ago (600 s) for 60 s. Its timestamps are in seconds, and it
        // should give contact a the meeting awaited after connecting.
        put("faces", "face_stream", "f1", """{"id":"f1","timestamp":${System.currentTimeMillis() / 1000 - 600},"duration":60,"image_id":"img-new"}""")
        // The text record is itself a JSON string, so it is wrapped as a JsonPrimitive and
        // embedded as a quoted value.
        val nameTag = JsonPrimitive("""{"text":{"1":{"text":"Ann Lee","tag":"name"},"2":{"text":"a","tag":"contact_id"}}}""")
        // created_at is in milliseconds, unlike the face stream timestamps.
        put("system_data", "notifications", "n1", """{"id":"n1","created_at":${System.currentTimeMillis()},"code":2000,"is_open":true,"metadata":{"text_record":$nameTag}}""")
        // u has an image mapping but no address_book entry, which makes Bob Ray unknown to the
        // app.
        put("faces", "face_to_contact_mapping", "img-u", "\"u\"")
        val unknownTag = JsonPrimitive("""{"text":{"1":{"text":"Bob Ray","tag":"name"},"2":{"text":"u","tag":"contact_id"}}}""")
        put("system_data", "notifications", "n2", """{"id":"n2","created_at":${System.currentTimeMillis()},"code":2000,"is_open":true,"metadata":{"text_record":$unknownTag}}""")
        device.route("GET", "/contacts/mergingSuggestion") { _, _, _, _ -> DeviceApiRoutes.Answer("200", """[{"stand":"a","staged_contact":"b","staged_image":"img-b"}]""") }
        // The device's sync request is answered with the documents put above.
        device.route("PUT", "/SyncManager/serverSync") { _, _, _, body -> DeviceApiRoutes.Answer("200", sync.serverSync(body)) }
        connectOffTheCharger()
        until { HandshakeLogic.isConnected() && repo.people.getContact("a")?.meetings?.isNotEmpty() == true }

        // the device's version is announced; its name tag of a contact is shown, then closed
        until { titled("MyMe version was updated")?.extras?.getString(Notification.EXTRA_TEXT) == "MyMe version updated to 1.0.0" }
        until { titled("Ann Lee") != null && db.console.notifications["n1"]?.isOpen == false }
        // an unknown person's name tag, tapped, opens the edit screen for them
        until { titled("Bob Ray") != null }
        // The service handles the notification's saved intent directly, as a tap would deliver it.
        Robolectric.buildIntentService(HandleNotificationsService::class.java, shadowOf(titled("Bob Ray")!!.contentIntent).savedIntent).handleIntent()
        assertEquals(PersonEditScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // a person in front of you in a new image: "Is this ...?", and Yes adds the image to them
        device.pushEvent("ARMPersonInFrontOfYouEvent", """{"event_name":"ARMPersonInFrontOfYouEvent","person":{"id":"a"},"timestamp":1}""")
        until { titled("Is this Ann Lee?") != null }
        val yes = titled("Is this Ann Lee?")!!.actions.first { it.title == "Yes" }
        Robolectric.buildIntentService(HandleNotificationsService::class.java, shadowOf(yes.actionIntent).savedIntent).handleIntent()
        // Yes adds img-new to a, next to the existing img-a.
        until { repo.people.getContact("a")!!.positiveImages == setOf("img-a", "img-new") }

        // low battery without the charger is notified; plugging the charger replaces it
        val charger = UUID.fromString("F2208A8F-A3C3-4B27-BF8F-513CC9FD6365")
        device.notifyValue(charger, byteArrayOf(0))
        // A level of 5 sent while the charger is off.
        device.notifyValue(DeviceStandIn.BATTERY_LEVEL, byteArrayOf(5))
        until { titled("MyMe battery is low!") != null }
        device.notifyValue(charger, byteArrayOf(1))
        // The charging notification must be up and the low-battery one cancelled.
        until { titled("MyMe is charging") != null && titled("MyMe battery is low!") == null }

        // the device's merge suggestion on the Me screen: Yes, confirmed, merges the two people
        val card = Seed.open(MeActivity::class.java).findViewById<View>(R.id.me_merging_suggestion_fragment_wrapper)
        until { Seed.find(card, "Ann L.") != null && Seed.find(card, "Ann Lee") != null }
        card.findViewById<View>(R.id.yes_btn).performClick()
        // Yes opens a confirmation dialog first; the merge runs from its positive button.
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the merge, b is gone from the address book and its image img-b belongs to a.
        until { db.faces.addressBook["b"] == null && repo.people.getContact("a")!!.positiveImages.contains("img-b") }
    }

    @Test
    fun rememberMyMeWhenItIsLeftBehindOffTheCharger() {
        connectOffTheCharger()
        // Waits until the app holds the charger state as off, so the device leaves range while
        // unplugged.
        until { HandshakeLogic.isConnected() && SystemLogic.getInstance().chargerStateRx.blockingFirst().value == false }

        device.goOutOfRange()
        until { titled("Your MyMe is ready!") != null }
    }
}
