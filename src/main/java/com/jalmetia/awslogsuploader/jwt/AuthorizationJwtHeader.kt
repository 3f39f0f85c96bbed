package com.jalmetia.awslogsuploader.jwt

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syroza.getLogger
import com.jalmetia.awslogsuploader.crypto.Encryption
import java.security.PrivateKey

/**
 * Turns the header and payload into untyped maps and signs them with the key into a JWT string.
 */
internal data class AuthorizationJwtHeader(private val header: JwtHeader, private val payload: JwtPayload, private val key: PrivateKey?) {
    private val gson = Gson()

    /**
     * Returns the JWT built from the header and payload, signed with the key
     */
    val jwtHeader: String
        get() {
        return Encryption().rsaSha256(getHeaderMap(), getPayloadMap(), key)
    }

    /**
     * Returns the payload in map format, ready to be serialized into JSON and signed
     */
    private fun getPayloadMap(): Map<String, Any> {
        val payloadJson = gson.toJson(payload)
        getLogger().verbose("Building JWT with payload:\n$payloadJson")
        // Round-tripping through JSON yields a plain map keyed by the serialized field names. Gson
        // reads untyped JSON numbers as Double, so iat, ver and an arrive as Double values.
        return gson.fromJson(payloadJson, object : TypeToken<Map<String, Any>?>() {}.type)
    }

    /**
     * Returns the header in map format, ready to be serialized into JSON and signed
     */
    private fun getHeaderMap(): Map<String, Any> {
        val headerJson = gson.toJson(header)
        getLogger().verbose("Building JWT with header:\n$headerJson")
        return gson.fromJson(headerJson, object : TypeToken<Map<String, Any>?>() {}.type)
    }
}
