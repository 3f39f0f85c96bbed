package com.jalmetia.awslogsuploader

import android.util.Base64
import com.jalmetia.awslogsuploader.dataModel.FeatureConfigBody
import com.jalmetia.awslogsuploader.dataModel.LogsBucketCredentials
import com.jalmetia.awslogsuploader.dataModel.PhoneLogsBody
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
    private val server = CloudServer(pem("PRIVATE KEY", serverKeys.private.encoded)).apply {
        addPhoneKey("key-1", pem("PUBLIC KEY", phone.public.encoded))
        features["profile_image_suggestions"] = listOf("true")
        System.setProperty("myme.cloud.url", url())
    }
    private val serverPublic = pem("PUBLIC KEY", serverKeys.public.encoded)
    private val registration = PhoneRegistrationBody("phone-uuid", "com.jalmetia.myme", "android", "6.0.57", "Google Pixel 4")

    @After
    fun stop() {
        server.stop()
        System.clearProperty("myme.cloud.url")
    }

    @Test
    fun phoneRegistersAndReadsTheFeatureList() {
        val uploader = AwsUploader(RuntimeEnvironment.getApplication())
        val phonePrivate = pem("PRIVATE KEY", phone.private.encoded)

        val registered = uploader.registerPhone(phonePrivate, 1, "key-1", "serial-1", registration).blockingFirst()
        assertEquals(200, registered.code())
        assertTrue(uploader.isResponseValid(serverPublic, registered.headers()[CloudServer.SIGNATURE_HEADER]!!))
        assertEquals("Google Pixel 4", server.registeredPhones["serial-1"]!!.get("phoneModel").asString)

        val body = FeatureConfigBody("MOBILE", "serial-1", "1.2.30", "hw2", "phone-uuid", "com.jalmetia.myme", "6.0.57", "android", "35")
        val features = uploader.getFeatureConfig(phonePrivate, 2, "key-1", "serial-1", body).blockingFirst()
        assertTrue(uploader.isResponseValid(serverPublic, features.headers()[CloudServer.SIGNATURE_HEADER]!!))
        assertEquals("profile_image_suggestions", features.body()!!.config!!.single().key)
        assertEquals(listOf("true"), features.body()!!.config!!.single().values)
    }

    @Test
    fun logsCredentialsComeFromTheServer() {
        server.logsCredentials.putAll(mapOf("accessKeyId" to "AK", "secretAccessKey" to "SK", "sessionToken" to "ST",
            "region" to "eu-west-1", "s3Bucket" to "phone-logs", "homeFolderPrefix" to "phone-uuid"))
        val response = AwsUploader(RuntimeEnvironment.getApplication())
            .getCredentialsForLogs(pem("PRIVATE KEY", phone.private.encoded), 2, "key-1", "serial-1", PhoneLogsBody("phone-uuid", "com.jalmetia.myme"))
            .blockingFirst()
        assertEquals(LogsBucketCredentials("AK", "SK", "ST", "eu-west-1", "phone-logs", "phone-uuid"), response.body())
    }

    @Test
    fun aRequestSignedWithAnUnknownKeyIsRefused() {
        val stranger = pem("PRIVATE KEY", keys().private.encoded)
        val refused = AwsUploader(RuntimeEnvironment.getApplication())
            .registerPhone(stranger, 1, "key-1", "serial-2", registration).blockingFirst()
        assertEquals(401, refused.code())
        assertTrue(server.registeredPhones.isEmpty())
    }
}
