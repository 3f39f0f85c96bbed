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
import com.jalmetia.lib_notifications.HandleNotificationsService
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.ImageCacheLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.v6.activities.me.MeActivity
import org.junit.After
import org.junit.Assert.assertTrue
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

/** Notifications and suggestions the app raises from what the connected device reports. */
@RunWith(PhoneRunner::class)
class DeviceEventsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)
    private val device = DeviceStandIn(app, "F0:0D:00:00:5E:02")
    private val sync = DeviceSyncManager()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun stopDevice() = device.stop()

    /** The device knows these people (id to name); the app connects and syncs them. */
    private fun connect(vararg people: Pair<String, String>) {
        for ((id, name) in people) {
            sync.put("faces", listOf("address_book", id), JsonParser().parse("""{"id":"$id","image_ids":{"img-$id":1},"metadata":{"name":"$name","profile_image":"img-$id"}}"""))
            sync.put("faces", listOf("face_to_contact_mapping", "img-$id"), JsonPrimitive(id))
        }
        device.routes.registrationStatus = "registered_authenticated"
        device.routes.eulaAccepted = true
        device.route("PUT", "/SyncManager/serverSync") { _, _, _, body -> DeviceApiRoutes.Answer("200", sync.serverSync(body)) }
        device.start()
        OnboardingLogic.setOnboardingPassed()
        BleManager.getInstance().userAskingToConnect()
        assertTrue(services.runUntil(30000) { HandshakeLogic.isConnected() })
        assertTrue(services.runUntil(30000) { people.all { db.faces.addressBook[it.first] != null } })
    }

    private fun titled(title: String) = notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test
    fun personInFrontOfYouBatteryAndMergeSuggestionFromTheDevice() {
        sync.put("faces", listOf("face_stream", "f1"), JsonParser().parse("""{"id":"f1","timestamp":${System.currentTimeMillis() / 1000 - 600},"duration":60,"image_id":"img-new"}"""))
        sync.put("faces", listOf("face_to_contact_mapping", "img-new"), JsonPrimitive("a"))
        device.route("GET", "/contacts/mergingSuggestion") { _, _, _, _ ->
            DeviceApiRoutes.Answer("200", """[{"stand":"a","staged_contact":"b","staged_image":"img-b"}]""")
        }
        val nameTag = """{"text":{"1":{"text":"Ann Lee","tag":"name"},"2":{"text":"a","tag":"contact_id"}}}"""
        sync.put("system_data", listOf("notifications", "n1"), JsonParser().parse("""{"id":"n1","created_at":${System.currentTimeMillis()},"code":2000,"is_open":true,"metadata":{"text_record":${JsonPrimitive(nameTag)}}}"""))
        ImageCacheLogic.mymeImages.saveImage("img-a", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        connect("a" to "Ann Lee", "b" to "Ann L.")

        // the device's software version is announced once; its name tag of a contact is shown and closed
        assertTrue(services.runUntil(10000) { titled("MyMe version was updated")?.extras?.getString(Notification.EXTRA_TEXT) == "MyMe version updated to 1.0.0" })
        assertTrue(services.runUntil(10000) { titled("Ann Lee") != null && db.console.notifications["n1"]?.isOpen == false })

        // a person in front of you seen in a new image: "Is this ...?" and Yes adds the image to them
        ImageCacheLogic.mymeImages.saveImage("img-new", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        assertTrue(services.runUntil(10000) { repo.people.getContact("a")?.meetings?.isNotEmpty() == true })
        device.pushEvent("ARMPersonInFrontOfYouEvent", """{"event_name":"ARMPersonInFrontOfYouEvent","person":{"id":"a"},"timestamp":1}""")
        assertTrue(services.runUntil(15000) { titled("Is this Ann Lee?") != null })
        val yes = titled("Is this Ann Lee?")!!.actions.first { it.title == "Yes" }
        Robolectric.buildIntentService(HandleNotificationsService::class.java, shadowOf(yes.actionIntent).savedIntent).handleIntent()
        assertTrue(services.runUntil(10000) { repo.people.getContact("a")!!.positiveImages == setOf("img-a", "img-new") })

        // low battery without the charger is notified; plugging the charger replaces it
        val charger = UUID.fromString("F2208A8F-A3C3-4B27-BF8F-513CC9FD6365")
        device.notifyValue(charger, byteArrayOf(0))
        device.notifyValue(DeviceStandIn.BATTERY_LEVEL, byteArrayOf(5))
        assertTrue(services.runUntil(10000) { titled("MyMe battery is low!") != null })
        device.notifyValue(charger, byteArrayOf(1))
        assertTrue(services.runUntil(10000) { titled("MyMe is charging") != null && titled("MyMe battery is low!") == null })

        // the device's merge suggestion on the Me screen: Yes, confirmed, merges the two people
        val me = Seed.open(MeActivity::class.java)
        val card = me.findViewById<View>(R.id.me_merging_suggestion_fragment_wrapper)
        assertTrue(Seed.until(services) { Seed.find(card, "Ann L.") != null && Seed.find(card, "Ann Lee") != null })
        card.findViewById<View>(R.id.yes_btn).performClick()
        assertTrue(Seed.until(services) { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Seed.until(services) { db.faces.addressBook["b"] == null && repo.people.getContact("a")!!.positiveImages.contains("img-b") })
    }
}
