package com.jalmetia.awslogsuploader.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec

/**
 * Verifying side of the server responses: checks the RS256 signature of a JWT against the server's
 * public key (PEM X.509). Construction fails with an exception when the token is malformed or its
 * signature does not verify.
 */
class Decryption(publicKey: String, jwt: String) {

    private val key: PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Encryption.pemToDer(publicKey)))

    init {
        val parts = jwt.trim().split(".")
        if (parts.size != 3) throw SignatureException("Not a JWT")
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        }
        if (!verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))) {
            throw SignatureException("JWT signature does not verify")
        }
    }
}
