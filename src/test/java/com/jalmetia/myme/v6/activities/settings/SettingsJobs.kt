package com.jalmetia.myme.v6.activities.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.JsonParser
import com.jalmetia.ble.BleManager
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.faces.wrap
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryGroups
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.Seed.person
import com.jalmetia.myme.Seed.views
import com.jalmetia.myme.settings.DynamicMenuActivity
import com.jalmetia.myme.swu.SWUSyncActivity
import com.jalmetia.myme.v6.activities.backupRestore.BackupRestoreActivity
import com.jalmetia.myme.v6.activities.disabledNotification.DisabledNotificationActivity
import com.jalmetia.myme.v6.activities.disabledNotification.DisabledNotificationType
import com.jalmetia.myme.v6.activities.disabledNotification.add.DisabledNotificationAddActivity
import com.jalmetia.myme.v6.activities.external.ExternalTagActivity
import com.jalmetia.myme.v6.activities.onboarding.OnboardingActivity
import com.jalmetia.myme.v6.activities.social.SocialActivity
import com.jalmetia.myme.v6.activities.wifi.WifiActivity
import com.jalmetia.syncDocs.faces.MyMeFace
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
import java.time.Duration

/** The app booted beside the device stand-in, onboarded and connected; each job runs in its own class (the app boots once per JVM). */
@RunWith(PhoneRunner::class)
abstract class DeviceScreenJob {
    val app = RuntimeEnvironment.getApplication()
    val services = StartedServices(app)
    val device = DeviceStandIn(app, "F0:0D:00:00:5E:01")
    /**
     * One instance serves both seed() and the serverSync route, so documents seeded before
     * connect() runs are what the app receives on its first sync.
     */
    val sync = DeviceSyncManager()

    @Before
    fun connect() {
        device.routes.apply { registrationStatus = "registered_authenticated"; email = "a@b.example"; wifiEnabled = true; joinedSsid = "Home" }
        // Every PUT to serverSync gets status "200" and whatever the sync manager returns for that
        // request body.
        device.route("PUT", "/SyncManager/serverSync") { _, _, _, body -> DeviceApiRoutes.Answer("200", sync.serverSync(body)) }
        device.start()
        OnboardingLogic.setOnboardingPassed()
        BleManager.getInstance().userAskingToConnect()
        // Setup counts as done only when the handshake has finished and a serial id is known,
        // because screens that show device.serialNumber depend on both.
        until { HandshakeLogic.isConnected() && MyMeSerialIdManager.getCurrentSerialId() != null }
    }

    @After
    fun stop() = device.stop()

    /**
     * Runs the services until the condition holds or the 20000 bound runs out, and fails the test
     * through assertTrue if runUntil returns false.
     */
    fun until(condition: () -> Boolean) = assertTrue(services.runUntil(20000) { condition() })

    /**
     * The intent must name an explicit component, or the !! throws. The activity is built from
     * that class name and taken through setup and visible, and the cast to T is only checked where
     * the result is used.
     */
    fun <T : Activity> open(intent: Intent): T = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().visible().get() as T

    /**
     * Measures and lays out the decor view at 720x1280 on every call, so views added since the
     * last call get real bounds and isShown gives a meaningful answer.
     */
    fun root(a: Activity) = a.window.decorView.apply { measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY)); layout(0, 0, 720, 1280) }

    /**
     * Matches only the full text of a shown TextView, so "Connect" does not match a view reading
     * "Connect MyMe to charger...".
     */
    fun shows(a: Activity, text: String) = views(root(a)).any { it.isShown && it is TextView && it.text.toString() == text }

    /** clicks the nearest clickable view holding that text */
    fun click(a: Activity, text: String) {
        // Waits for the text first, so a click on a screen that is still loading does not fail on
        // first().
        until { shows(a, text) }
        var v: View = views(root(a)).first { it.isShown && it is TextView && it.text.toString() == text }
        // Climbs from the matched label to its nearest ancestor that has a click listener, so a
        // label inside a list row clicks the row.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        services.deliver()
    }

    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        services.deliver()
    }

    /**
     * The path is split on "/", so "backups/r1" becomes ["backups", "r1"]. The value is parsed as
     * JSON, which is why a plain string must carry its own quotes, as in "\"1.0.0\"".
     */
    fun seed(doc: String, path: String, json: String) = sync.put(doc, path.split("/"), JsonParser.parseString(json))

    /**
     * Leaves the settings activity on the screen reached from the "myme" preference. Nothing is
     * delivered afterwards, so callers rely on click() waiting for the text.
     */
    fun openMyMe(): FragmentActivity = open<FragmentActivity>(Intent(app, SettingsActivity::class.java)).also {
        (it.supportFragmentManager.findFragmentById(R.id.fragment_placeholder) as PreferenceFragmentCompat).findPreference<Preference>("myme")!!.performClick()
    }
}

class SettingsTabJobTest : DeviceScreenJob() {
    @Test
    fun settingsOpensEachScreenAndKeepsANotificationPreference() {
        val settings: FragmentActivity = open(Intent(app, SettingsActivity::class.java))
        // The fragment is looked up again on each call because every preference click puts a
        // different fragment in the placeholder.
        fun screen() = settings.supportFragmentManager.findFragmentById(R.id.fragment_placeholder) as PreferenceFragmentCompat
        for ((key, type) in listOf("myme" to SettingsMyMeFragment::class, "personal_data" to SettingsPersonalDataFragment::class,
                "developer_options" to SettingsDeveloperFragment::class, "notifications" to SettingsNotificationsFragment::class)) {
            screen().findPreference<Preference>(key)!!.performClick()
            services.deliver()
            assertEquals(type, screen()::class)
            if (key == "myme") until { shows(settings, device.serialNumber) && shows(settings, device.firmwareVersion) }
            // The notifications screen stays open, so the loop ends on it and the toggle below is
            // clicked there.
            if (key != "notifications") settings.onBackPressed()
        }
        click(settings, "Allow Notifications")
        settings.onBackPressed()
        services.deliver()
        for ((key, type) in listOf("software_update" to SWUSyncActivity::class, "general" to DynamicMenuActivity::class,
                "wifi" to WifiActivity::class, "records" to BackupRestoreActivity::class)) {
            // Waits for each preference to be enabled and to carry an intent before clicking it.
            until { screen().findPreference<Preference>(key)!!.let { it.isEnabled && it.intent != null } }
            screen().findPreference<Preference>(key)!!.performClick()
            // nextStartedActivity removes the launch it returns, so each pass checks only the
            // launch made by its own click.
            assertEquals(type.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        // read back by a new screen
        val again: FragmentActivity = open(Intent(app, SettingsActivity::class.java))
        click(again, "Notifications")
        // A fresh SettingsActivity still shows the toggled state, so the change was stored and not
        // only held on screen.
        assertTrue(shows(again, "Will not receive notifications from MyMe."))
    }
}

class ForgetMyMeJobTest : DeviceScreenJob() {
    @Test
    fun forgetMyMeReturnsToOnboarding() {
        click(openMyMe(), "Forget Paired MyMe")
        confirm()
        // peekNextStartedActivity leaves the launch in place, so it can be polled repeatedly
        // without consuming it.
        until { shadowOf(app).peekNextStartedActivity()?.component?.className == OnboardingActivity::class.java.name }
        assertTrue(!OnboardingLogic.isOnboardingPassed())
    }
}

class FactoryResetJobTest : DeviceScreenJob() {
    @Test
    fun factoryResetRebootsTheDeviceAndReturnsToOnboarding() {
        click(openMyMe(), "Factory Reset MyMe")
        confirm()
        until { device.factoryReset && ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "MyMe needs to Reboot in order to complete the operation" }
        confirm()
        until { device.rebooted && shadowOf(app).peekNextStartedActivity()?.component?.className == OnboardingActivity::class.java.name }
    }
}

class ContactsWithoutNotificationsJobTest : DeviceScreenJob() {
    @Test
    fun excludedContactIsListedWithoutNotifications() {
        // The contact is written straight into the database, so no sync is involved.
        JalmetiaDatabase.session().apply { insert(db.faces.addressBook, "c1", NewInstances.myMeContact("c1", name = "Ann")) }.commit { }
        val add: Activity = open(DisabledNotificationAddActivity.createIntent(app, listOf()))
        click(add, "Ann")
        // Pressing Done saves the selection, and the add screen finishes.
        shadowOf(add).clickMenuItem(R.id.action_done)
        until { add.isFinishing }
        val list: Activity = open(DisabledNotificationActivity.createIntent(app, DisabledNotificationType.Manual))
        until { shows(list, "Ann") }
        // the add screen offers only contacts not excluded yet
        shadowOf(list).clickMenuItem(R.id.action_add)
        // Opens the add screen that the list's add action just launched.
        val addMore: Activity = open(shadowOf(app).nextStartedActivity)
        // The condition is always false, so the services run for the whole bound and a
        // late-arriving "Ann" would be shown before the check.
        services.runUntil(2000) { false }
        assertTrue(!shows(addMore, "Ann"))
        // tapping an excluded contact and confirming turns its notifications back on
        click(list, "Ann")
        confirm()
        until { !shows(list, "Ann") && db.faces.addressBook["c1"]!!.wrap().realtimeNotificationsEnabled }
    }

    @Test
    fun automaticTabListsContactsMetMoreOftenThanTheLimit() {
        // One hour before now. Both contacts get their records from this start time.
        val start = System.currentTimeMillis() - 3_600_000L
        Seed.commit {
            person("a", "Ann", start, 10)
            // Ann gets one face record more than Bob. With a limit of 1 only Ann is listed, and
            // with a limit of 2 nobody is, so the no_data view shows.
            insert(db.faces.faceStream, "f-a2", MyMeFace("f-a2", start / 1000 + 1200, 600, "img-a"))
            person("b", "Bob", start, 10)
        }
        val over: Activity = open(DisabledNotificationActivity.createIntent(app, DisabledNotificationType.Auto(1, null)))
        until { shows(over, "Ann") }
        assertTrue(!shows(over, "Bob") && !over.findViewById<View>(R.id.no_data).isShown)
        val none: Activity = open(DisabledNotificationActivity.createIntent(app, DisabledNotificationType.Auto(2, null)))
        until { none.findViewById<View>(R.id.no_data).isShown }
    }
}

class DeletePersonalDataJobTest : DeviceScreenJob() {
    @Test
    fun deletingPersonalDataAsksTheCloudToDeleteTheDevicesUser() {
        val settings: FragmentActivity = open(Intent(app, SettingsActivity::class.java))
        click(settings, "Personal Data")
        click(settings, "Delete all personal data")
        confirm()
        // The request is checked in the Firestore document keyed by the device's serial number,
        // together with the confirmation dialog.
        until { FirebaseFirestore.getInstance().documents["delete_users/${device.serialNumber}"] == mapOf("request" to true) &&
                ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Personal data deleted" }
    }
}

class RecreateDefaultGroupsJobTest : DeviceScreenJob() {
    @Test
    fun recreatingDefaultGroupsRestoresADeletedOne() {
        val work = RepositoryGroups.DefaultGroup.WORK.id
        // The default WORK group is present once setup is done; it is deleted here so the recreate
        // action has something to restore.
        until { repo.groups[work] != null }
        repo.groups[work]!!.delete { }
        until { repo.groups[work] == null }
        val settings: FragmentActivity = open(Intent(app, SettingsActivity::class.java))
        click(settings, "Personal Data")
        click(settings, "Recreate default groups")
        until { repo.groups[work] != null && ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Default groups have been recreated!" }
    }
}

class DeviceMenuJobTest : DeviceScreenJob() {
    @Test
    fun deviceMenuValueIsChangedOnTheDevice() {
        // A menu holding a single switch, so single() below finds exactly that switch.
        device.routes.menuConfig = """[{"type":"switch","title":"Night mode","id":"night_mode","currentValue":"false"}]"""
        val menu: Activity = open(DynamicMenuActivity.createIntent(app, device.firmwareVersion))
        until { shows(menu, "Night mode") }
        views(root(menu)).filterIsInstance<Switch>().single().performClick()
        until { device.routes.menuConfig.contains("\"currentValue\":\"true\"") }
        val again: Activity = open(DynamicMenuActivity.createIntent(app, device.firmwareVersion))
        until { views(root(again)).filterIsInstance<Switch>().singleOrNull()?.isChecked == true }
    }
}

class SoftwareUpgradeJobTest : DeviceScreenJob() {
    /**
     * init runs before connect(), so both documents are already in the sync manager when the app
     * first syncs after connecting.
     */
    init {
        seed("software_upgrade", "arm_current_version", "\"1.0.0\"")
        seed("software_upgrade", "next_version_state", """{"arm_version":"1.1.0","notes":"Faster","state":"available"}""")
    }

    @Test
    fun offeredUpgradeIsDownloadedAndInstalled() {
        until { db.swu.data.nextVersionState != null } // synced on connecting: Settings marks the update with its badge
        val settings: FragmentActivity = open(Intent(app, SettingsActivity::class.java))
        val update = (settings.supportFragmentManager.findFragmentById(R.id.fragment_placeholder) as PreferenceFragmentCompat).findPreference<Preference>("software_update")!!
        // The badge widget marks the offered update on the preference.
        assertEquals(R.layout.view_notification_badge, update.widgetLayoutResource)
        until { update.isEnabled }
        update.performClick()
        val swu: Activity = open(shadowOf(app).nextStartedActivity)
        until { shows(swu, "1.1.0") }
        click(swu, "Download and install")
        until { sync.get("software_upgrade", listOf("next_version_state", "state"))?.asString == "installing" && shows(swu, "Installing...") }
        val progress = swu.findViewById<ProgressBar>(R.id.main_progress)
        // After 45 s of main-looper time the install is still running, so progress must lie
        // strictly between 0 and max.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        assertTrue(progress.isShown && progress.progress in 1 until progress.max)
        // 46 s more, 91 s in all, and the screen has finished with RESULT_OK.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        assertTrue(swu.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(swu).resultCode)
        // opened again once installed, the screen shows the new version as current
        val again: Activity = open(Intent(app, SWUSyncActivity::class.java))
        // The exact text "1.1.0" must be gone while the "current version" line shows it, so the
        // version is no longer offered as an update.
        until { shows(again, "current version: 1.1.0") && !shows(again, "1.1.0") }
    }
}

class SoftwareUpgradeWaitingJobTest : DeviceScreenJob() {
    init { device.chargerState = 0 }

    @Test
    fun upgradeWaitingForWifiAsksForTheChargerWhileUncharged() {
        seed("software_upgrade", "next_version_state", """{"arm_version":"1.1.0","state":"waiting_for_wifi"}""")
        val swu: Activity = open(Intent(app, SWUSyncActivity::class.java))
        until { shows(swu, "Connect MyMe to charger...") }
        // No view reads exactly "Connect", while the longer charger prompt is shown.
        assertTrue(!shows(swu, "Connect"))
    }
}

class BackupRestoreJobTest : DeviceScreenJob() {
    @Test
    fun backupRecordIsRestored() {
        // The only record expected on screen: it belongs to this device, carries action "keep",
        // and its 2048 bytes are shown as "2 KB".
        seed("restore_data", "backups/r1", """{"id":"r1","session_id":"s1","device_id":"${device.serialNumber}","created_at":1700000000,"size_in_bytes":2048,"action":"keep"}""")
        // a session shows its newest record only; unavailable records are left out
        seed("restore_data", "backups/r0", """{"id":"r0","session_id":"s1","created_at":1600000000,"size_in_bytes":1024}""")
        seed("restore_data", "backups/r2", """{"id":"r2","session_id":"s2","created_at":1700000000,"size_in_bytes":4096,"metadata":{"available":"false"}}""")
        val backup: Activity = open(Intent(app, BackupRestoreActivity::class.java))
        // Only r1's size appears: r0 is an older record of the same session, and r2 is marked
        // unavailable.
        until { shows(backup, "2 KB") }
        assertTrue(!shows(backup, "1 KB") && !shows(backup, "4 KB"))
        click(backup, "2 KB")
        click(backup, "Overwrite data")
        confirm()
        // The chosen record's action changes from "keep" to "restore" in the sync document.
        until { sync.get("restore_data", listOf("backups", "r1", "action"))?.asString == "restore" && shows(backup, "Restoring Complete") }
    }
}

class MyMeWifiJobTest : DeviceScreenJob() {
    @Test
    fun deviceJoinsAWifiNetwork() {
        device.routes.networksInRange["Cafe"] = DeviceApiRoutes.Network("Cafe", "secret", 70)
        val wifi: Activity = open(Intent(app, WifiActivity::class.java))
        fun join(password: String, message: String) {
            click(wifi, "Cafe")
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.password_input)!!.setText(password)
            confirm()
            until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == message }
            // The result dialog is dismissed before the next attempt clicks the network again.
            ShadowDialog.getLatestDialog().dismiss()
        }
        join("wrong", "MyMe could not connect to Cafe")
        join("secret", "You have successfully connected your MyMe to wifi.")
        assertEquals("Cafe", device.routes.joinedSsid)
    }
}

class SocialJobTest : DeviceScreenJob() {
    @Test
    fun socialNetworkLogsInThroughTheDevice() {
        device.routes.socialUsers.add("ann")
        val refused = "Please check the username and password and try again later."
        val social: Activity = open(Intent(app, SocialActivity::class.java))
        services.runUntil(3000) { false } // the screen learns the device's wifi state before a tap
        for (network in listOf("Facebook", "LinkedIn")) {
            // The second network is reached through "Add more" once the first one has been added.
            if (network == "LinkedIn") click(social, "Add more")
            click(social, network)
            until { shows(social, "Sync your\n$network") }
            for (name in listOf("bob", "ann")) { // an unknown user is refused with a message, then a known one logs in
                social.findViewById<EditText>(R.id.et_name).setText(name)
                social.findViewById<EditText>(R.id.et_password).setText("pw")
                social.findViewById<View>(R.id.sync_social_button).performClick()
                if (name == "bob") until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == refused }
            }
            // socialStatus is keyed by the lowercased network name, as in "linkedin".
            until { device.routes.socialStatus[network.lowercase()] == true && shows(social, "Added\n$network") }
        }
        assertTrue(ShadowDialog.getShownDialogs().all { it.findViewById<TextView>(android.R.id.message)?.text == refused }) // no other error on the way
        // logging out of the network's tags screen
        val tags: Activity = open(ExternalTagActivity.createIntent(ExternalTagSource.LinkedIn, app))
        click(tags, "Log out")
        until { device.routes.socialStatus["linkedin"] == false && shows(tags, "Not Logged In") }
    }
}
