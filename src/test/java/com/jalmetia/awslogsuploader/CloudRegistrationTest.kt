/*
 * Checks that a phone registration signed with a key the server does not know gets a 401 and
 * registers nothing. The server holds its own private key and one phone public key under the id
 * key-1. Its URL is put in the myme.cloud.url system property, which the teardown clears after
 * stopping the server.
 */
package com.jalmetia.awslogsuploader

import android.util.Base64
import com.jalmetia.awslogsuploader.dataModel.PhoneRegistrationBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.cloud.CloudServer
import java.security.KeyPair
import java.security.KeyPairGenerator

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class CloudRegistrationTest {
    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private fun pem(type: String, der: ByteArray) =
        "-----BEGIN $type-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END $type-----\n"

    private val phone = keys()
    private val serverKeys = keys()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and keys.
     */
    private val server = CloudServer(pem("PRIVATE KEY", serverKeys.private.encoded)).apply {
        addPhoneKey("key-1", pem("PUBLIC KEY", phone.public.encoded))
        System.setProperty("myme.cloud.url", url())
    }
    private val registration = PhoneRegistrationBody("phone-uuid", "com.jalmetia.myme", "android", "6.0.57", "Google Pixel 4")

    @After
    fun stop() {
        server.stop()
        System.clearProperty("myme.cloud.url")
    }

    @Test
    fun aRequestSignedWithAnUnknownKeyIsRefused() {
        // A fresh private key whose public half was never given to the server.
        val stranger = pem("PRIVATE KEY", keys().private.encoded)
        val refused = AwsUploader(RuntimeEnvironment.getApplication())
            .registerPhone(stranger, 1, "key-1", "serial-2", registration).blockingFirst()
        assertEquals(401, refused.code())
        // A refused request must leave the server's list of phones untouched.
        assertTrue(server.registeredPhones.isEmpty())
    }
}
