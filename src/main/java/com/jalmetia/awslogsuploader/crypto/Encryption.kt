package com.jalmetia.awslogsuploader.crypto

import android.util.Base64
import com.google.gson.Gson
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Signing side of the server requests: reads the phone's private key, takes the request checksum and
 * signs the JWT (RS256).
 */
class Encryption {

    /**
     * Reads a PEM (or bare base64) PKCS#8 RSA private key.
     */
    fun strToPrivateKey(privateKey: String): PrivateKey {
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pemToDer(privateKey)))
    }

    /**
     * Hex SHA-256 of the lowercase method, the path and the body, joined by new lines.
     */
    fun sha256Checksum(method: String, path: String, body: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$method\n$path\n$body".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * The compact JWT: base64url(header JSON).base64url(payload JSON).base64url(SHA256withRSA signature).
     */
    fun rsaSha256(header: Map<String, Any>, payload: Map<String, Any>, key: PrivateKey?): String {
        val gson = Gson()
        val signingInput = base64Url(gson.toJson(header).toByteArray(Charsets.UTF_8)) + "." +
                base64Url(gson.toJson(payload).toByteArray(Charsets.UTF_8))
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(key)
            update(signingInput.toByteArray(Charsets.US_ASCII))
        }.sign()
        return signingInput + "." + base64Url(signature)
    }

    companion object {
        internal fun pemToDer(pem: String): ByteArray =
            Base64.decode(pem.replace(Regex("-----[A-Z ]+-----"), "").replace(Regex("\\s"), ""), Base64.DEFAULT)

        internal fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
