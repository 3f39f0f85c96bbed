/*
 * Runs the app's cloud jobs against a local CloudServer. The server holds a server private key and
 * trusts a phone public key, both read from files. Its URL reaches the app through the
 * myme.cloud.url system property when each test instance is built. @Before connects a registered
 * device over BLE and waits for a serial id. Each test then triggers a job from the app or its UI
 * and waits on what the server recorded: registered phones, uploaded objects or Google logins.
 * @After stops the device and server and undoes the process-wide settings the tests change.
 */
package com.jalmetia.myme.cloudManager

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.navigation.NavigationView
import com.jalmetia.ble.BleManager
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import com.jalmetia.myme.MyMeApplication
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.v6.activities.external.ExternalTagActivity
import com.jalmetia.myme.v6.activities.me.MeActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.DeviceStandIn
import standin.StartedServices
import standin.cloud.CloudServer
import start.PhoneRunner
import java.io.File
import javax.net.ssl.HttpsURLConnection

/** The app's cloud jobs against the cloud replacement, with the phone key the app ships. */
@RunWith(PhoneRunner::class)
class CloudJobsTest {
    private val app = RuntimeEnvironment.getApplication() as MyMeApplication
    private val services = StartedServices(app)
    private val device = DeviceStandIn(app, "F0:0D:00:00:5E:01")
    /**
     * addPhoneKey registers the phone public key under the name standin. url() is published as a
     * system property, which stop clears.
     */
    private val cloud = CloudServer(File("stubs/standin/cloud/keys/server-private.pem").readText()).apply {
        addPhoneKey("standin", File("stubs/standin/cloud/keys/phone-public.pem").readText())
        System.setProperty("myme.cloud.url", url())
    }
    /**
     * Saved so stop can restore the default that sendFeedback replaces with the S3 server's
     * factory.
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun connect() {
        // Gives Robolectric an ANDROID_ID and initialises PhoneUuidLogic from it before anything
        // connects.
        Seed.phoneId(app)
        device.firmwareVersion = "1.2.30.7"
        // Unlike the unregistered device in ShellTest, this one reports a registered,
        // authenticated state with an account email.
        device.routes.apply { registrationStatus = "registered_authenticated"; email = "a@b.example" }
        device.start()
        OnboardingLogic.setOnboardingPassed()
        BleManager.getInstance().userAskingToConnect()
        // Waits for both the handshake and a serial id, because tests compare server records
        // against MyMeSerialIdManager.getCurrentSerialId().
        Seed.until(services) { HandshakeLogic.isConnected() && MyMeSerialIdManager.getCurrentSerialId() != null }
    }

    @After
    fun stop() {
        device.stop()
        cloud.stop()
        System.clearProperty("myme.cloud.url")
        // The AWS SDK region file override is cleared too, so no region setting carries into the
        // next test.
        System.clearProperty("com.amazonaws.regions.RegionUtils.fileOverride")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
    }

    @Test
    fun phoneRegistersAndLogsTheFeatureListTheCloudHolds() {
        // The value the server returns for this feature. The awaited log line is how the test sees
        // the app received it.
        cloud.features["profile_image_suggestions"] = listOf("true")
        app.aws.registerPhoneOnServer() // what the start does once the phone knows its device
        Seed.until(services) { ShadowLog.getLogs().any { it.msg.contains("Profile image suggestor is true") } }
        // Exactly one phone is registered, keyed by the device's serial id.
        assertEquals(setOf(MyMeSerialIdManager.getCurrentSerialId()), cloud.registeredPhones.keys)
    }

    @Test
    fun sendFeedbackUploadsTheZippedLogsAndOpensAnEmail() {
        // Credentials and bucket layout the server hands out for log uploads. The asserted object
        // key is built from s3Bucket and homeFolderPrefix, for example
        // phone-logs/phone/logs_….zip.
        cloud.logsCredentials.putAll(mapOf("accessKeyId" to "AK", "secretAccessKey" to "SK", "sessionToken" to "ST",
            "region" to "standin-1", "s3Bucket" to "phone-logs", "homeFolderPrefix" to "phone"))
        // The S3 endpoint's socket factory becomes the default for HttpsURLConnection so uploads
        // reach it. stop restores the saved factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.startS3("standin-1").socketFactory)
        val mail = ComponentName("mail.example", "mail.example.Compose")
        // Registers a mail app that accepts ACTION_SEND_MULTIPLE of text/plain, so the feedback
        // email has an activity to resolve to.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        }

        val me = Seed.open(MeActivity::class.java)
        me.findViewById<NavigationView>(R.id.drawer_navigation).menu.performIdentifierAction(R.id.nav_send_feedback, 0)

        Seed.until(services) { cloud.objects.isNotEmpty() }
        // single() fails if the external cache holds zero or several feedback_ files.
        val zip = app.externalCacheDir!!.listFiles { f -> f.name.startsWith("feedback_") }!!.single()
        val (key, uploaded) = cloud.objects.entries.single()
        assertEquals(true, key.startsWith("phone-logs/phone/logs_") && key.endsWith(".zip"))
        // The uploaded object must equal the zip on disk byte for byte.
        assertArrayEquals(zip.readBytes(), uploaded)
        // The started activity wraps the email intent in EXTRA_INTENT, as a chooser intent does.
        val email = shadowOf(me).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.action)
        // The email carries one attachment.
        assertEquals(1, email.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun googleDriveLogsInAndOutAtTheCloud() {
        val external = Seed.open(ExternalTagActivity::class.java, ExternalTagActivity.createIntent(ExternalTagSource.GoogleDrive, app))
        // Also requires the loading view to be gone, so a status is only accepted after its
        // request has ended.
        fun shows(status: String) = Seed.until(services) {
            Seed.text(external.window.decorView, R.id.status) == status && external.findViewById<View>(R.id.loading).visibility == View.GONE
        }
        fun logIn() {
            external.findViewById<View>(R.id.login_btn).performClick()
            // The login button starts an activity for result. The test waits for that start and
            // answers in place of the sign-in activity.
            Seed.until(services) { shadowOf(external).peekNextStartedActivityForResult() != null }
            // the sign-in activity's answer, as it returns to the app: a signed-in account with a server
            // auth code (zaa reads the library's own JSON form of an account)
            val account = GoogleSignInAccount.zaa("""{"serverAuthCode":"code-1","obfuscatedIdentifier":"a","expirationTime":"0","grantedScopes":[]}""")
            // receiveResult needs the exact intent that was started, which
            // nextStartedActivityForResult supplies.
            shadowOf(external).receiveResult(shadowOf(external).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("googleSignInAccount", account))
        }
        shows("Not Logged In")
        // No error dialog is shown before any login.
        assertNull(ShadowDialog.getLatestDialog())
        logIn()
        shows("Logged In")
        // The server stores the auth code under the device's serial number. Logging out removes
        // it.
        assertEquals(mapOf(device.serialNumber to "code-1"), cloud.googleLogins)
        external.findViewById<View>(R.id.logout_btn).performClick()
        shows("Not Logged In")
        assertEquals(emptyMap<String, String>(), cloud.googleLogins)

        // With the server stopped, the same login fails and the app must show its error dialog.
        // The later stop call stops it again.
        cloud.stop()
        logIn()
        Seed.until(services) { ShadowDialog.getLatestDialog()?.let { Seed.find(it.window!!.decorView, "Something went wrong") } != null }
    }
}
