package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.gson.JsonParser
import com.jalmetia.ble.BleManager
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.v6.activities.me.MeActivity
import com.jalmetia.myme.v6.activities.onboarding.OnboardingActivity
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import standin.DeviceStandIn
import standin.DeviceSyncManager
import standin.StartedServices
import java.io.File
import java.util.Calendar

/**
 * The start: Robolectric boots the app from its manifest as a phone would, beside the device
 * stand-in; each screen shown is written to target/screens/<name>.png.
 *   mvn -B test -Dtest='PhoneRun#fresh'    the launcher's first screen (onboarding welcome)
 *   mvn -B test -Dtest='PhoneRun#seeded'   onboarding passed, the device seeded from
 *                                          stubs/standin/seed.json: Me, then each tab
 */
@RunWith(PhoneRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneRun {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)
    private val device = DeviceStandIn(app, "F0:0D:00:00:5E:01")

    @After
    fun stopDevice() = device.stop()

    @Test
    fun fresh() {
        device.start()
        val launcher = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(launcher is OnboardingActivity)
        shot(launcher, "launcher")
    }

    @Test
    fun seeded() {
        val sync = DeviceSyncManager()
        // Top-level keys beginning with "_" are skipped; every other key is a document whose
        // containers map keys to values.
        val seed = JsonParser().parse(File("stubs/standin/seed.json").readText()).asJsonObject
        // today is local midnight in seconds; the milliseconds are not reset, but the integer
        // division by 1000 drops them.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis / 1000
        val docs = seed.entrySet().filter { !it.key.startsWith("_") }
        // the meetings move to the last day on which all of them have ended: today once the last is over, else yesterday
        val lastEnd = docs.flatMap { it.value.asJsonObject["face_stream"]?.asJsonObject?.entrySet().orEmpty() }
            .maxOf { it.value.asJsonObject.let { m -> m["timestamp"].asLong % 86400 + m["duration"].asLong } }
        // With lastEnd 36000, day is today once now is at least 36000 s past today's midnight,
        // otherwise today − 86400.
        val day = if (today + lastEnd <= System.currentTimeMillis() / 1000) today else today - 86400
        docs.forEach { (doc, containers) ->
            containers.asJsonObject.entrySet().forEach { (container, values) ->
                values.asJsonObject.entrySet().forEach { (key, value) ->
                    if (container == "face_stream") value.asJsonObject.addProperty("timestamp", day + value.asJsonObject["timestamp"].asLong % 86400)
                    sync.put(doc, listOf(container, key), value)
                }
            }
        }
        // The device answers serverSync from this DeviceSyncManager, so the app reads the seeded
        // documents, and its writes land where the rename check below reads them.
        device.route("PUT", "/SyncManager/serverSync") { _, _, _, body -> standin.DeviceApiRoutes.Answer("200", sync.serverSync(body)) }
        // Set before device.start so the first handshake already sees a registered, authenticated
        // user with the EULA accepted.
        device.routes.registrationStatus = "registered_authenticated"
        device.routes.email = "me@example.com"
        device.routes.eulaAccepted = true
        Seed.phoneId(app)
        device.start()
        OnboardingLogic.setOnboardingPassed()
        BleManager.getInstance().userAskingToConnect()
        // A false from runUntil fails the test, so a handshake or first sync slower than 30 000 ms
        // fails here.
        assertTrue(services.runUntil(30000) { HandshakeLogic.isConnected() })
        assertTrue(services.runUntil(30000) { db.faces.addressBook.query.returnAsList.isNotEmpty() })

        var screen = launch(Intent(app, MeActivity::class.java))
        shot(screen, "me")
        for ((tab, name) in listOf(R.id.action_calendar to "calendar", R.id.action_people to "people",
                R.id.action_statistics to "statistics", R.id.action_settings to "settings", R.id.action_me to "me-again")) {
            screen.findViewById<View>(tab).performClick()
            // A condition that never holds just runs the app for 1000 ms, letting the tab's click
            // start its activity.
            services.runUntil(1000) { false }
            // The tab click starts a new activity, so its intent is taken from the shadow
            // application and launched; nextStartedActivity!! fails if the click started nothing.
            screen = launch(shadowOf(app).nextStartedActivity!!)
            shot(screen, name)
        }

        // renaming a seeded person keeps their company and picture, on the phone and on the device
        val edit = launch(PersonEditScreenActivity.createIntent(repo.people["c-dana"], app))
        edit.findViewById<EditText>(R.id.editName).setText("Dana Lev")
        edit.onOptionsItemSelected(RoboMenuItem(R.id.action_done))
        // Reads one field of c-dana's metadata in the faces document the sync manager holds, or
        // null if any step is missing.
        val onDevice = { label: String -> sync.get("faces", listOf("address_book", "c-dana", "metadata"))?.asJsonObject?.get(label)?.asString }
        // The rename reaches the device only through a later sync, so the check waits up to 30 000
        // ms for it.
        assertTrue(services.runUntil(30000) { onDevice("name") == "Dana Lev" })
        assertEquals(listOf("Acme", "img-dana"), listOf(onDevice("company_name"), onDevice("profile_image")))
        assertEquals(listOf("Acme", "img-dana"), repo.people["c-dana"].let { listOf(it.companyName, it.profileImage) })
    }

    private fun launch(intent: Intent): Activity {
        // The class comes from the intent's component, so launcher intents and started intents
        // open whatever activity they name. setup and visible run its lifecycle to resumed and
        // attach its window.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
        services.runUntil(2000) { false }
        return activity
    }

    private fun shot(activity: Activity, name: String) {
        // The main looper is idled first so posted UI work is drawn. The 720 by 1280 size is the
        // @Config screen of 360 by 640 dp at xhdpi's factor of 2.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // Each call overwrites target/screens/<name>.png; PNG is lossless, so the quality 100 has
        // no effect.
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
