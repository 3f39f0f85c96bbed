/*
 * Checks that AwsUploader.isResponseValid accepts a token signed with the server's RSA private
 * key, and refuses one whose payload was swapped or a string that is not a token at all.
 * Encryption builds the token from a checksum of a method, a path and a body. The check is given
 * only the matching public key, as PEM text.
 */
package com.jalmetia.awslogsuploader

import android.util.Base64
import com.jalmetia.awslogsuploader.crypto.Encryption
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.security.KeyPairGenerator

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class AwsUploaderTest {

    /**
     * Turns DER bytes into PEM text. Base64.DEFAULT wraps lines and ends with a newline, so the
     * END marker starts its own line.
     */
    private fun pem(type: String, der: ByteArray) =
        "-----BEGIN $type-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END $type-----\n"

    @Test
    fun aSignedResponseIsValidAndATamperedOneIsRefused() {
        val server = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val serverPrivatePem = pem("PRIVATE KEY", server.private.encoded)
        val serverPublicPem = pem("PUBLIC KEY", server.public.encoded)
        val encryption = Encryption()
        val jwt = encryption.rsaSha256(mapOf("typ" to "JWT", "alg" to "RS256"),
            mapOf("sum" to encryption.sha256Checksum("put", "/api/v8/phone/register", "{}")),
            encryption.strToPrivateKey(serverPrivatePem))

        val uploader = AwsUploader(null)
        assertTrue(uploader.isResponseValid(serverPublicPem, jwt))

        val parts = jwt.split(".")
        val otherPayload = Base64.encodeToString("{\"sum\":\"0\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Header and signature are kept, so only the payload no longer matches what was signed.
        assertFalse(uploader.isResponseValid(serverPublicPem, "${parts[0]}.$otherPayload.${parts[2]}"))
        // The test needs a plain false here, not an exception.
        assertFalse(uploader.isResponseValid(serverPublicPem, "not a jwt"))
    }
}
