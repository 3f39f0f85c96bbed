/*
 * Picks the key pair for server calls from asset folders under a fixed directory, taking the
 * alphabetically first folder not marked revoked in SharedPreferences. Revocation is a per-name
 * boolean flag in preferences, so it persists across restarts. initKeys reads the private and
 * public PEM texts together and caches them with the name they came from. Each getter re-checks
 * that name against the revoked flags, so after handleRevokedKey marks the current key, the next
 * getter call loads the next unrevoked folder.
 */
package com.jalmetia.myme.cloudManager

import android.content.Context
import android.content.SharedPreferences

import com.syroza.getLogger

import java.io.BufferedReader
import java.io.InputStreamReader

class AwsUtils(private val context: Context, private val sp: SharedPreferences) {
    private val REVOKED_KEY_CODE = 424
    private val KEYS_DIRECTORY = "server_v8_keys"
    private val PRIVATE_KEY_PATH = "phone/private.pem"
    private val PUBLIC_KEY_PATH = "server/public.pem"

    private var curPrivateKey: String? = null
    private var curPublicKey: String? = null
    private var keyName: String? = null
    private var loadedKeyName: String? = null
    internal fun getKeyName(): String? {
        // The cached name is reused only while it is not revoked; otherwise the first unrevoked
        // name is searched again.
        if (keyName != null && !isKeyRevoked(keyName!!)) {
            return keyName
        }
        keyName = getAllKeyNames()?.firstOrNull { !isKeyRevoked(it) }
        return keyName
    }

    internal fun getAllKeyNames(): List<String>? {
        // Yields null when the directory can't be listed; sorting fixes the order, so folders b
        // and a give [a, b] and a is tried first.
        return context.assets.list(KEYS_DIRECTORY)?.toList()?.sorted()
    }

    fun getPrivateKey(): String? {
        if (curPrivateKey != null && loadedKeyName != null && !isKeyRevoked(loadedKeyName!!)) return curPrivateKey
        // With no name list the method returns null at once; an empty list also ends in null after
        // the loop.
        for (key in getAllKeyNames() ?: return null) {
            if (!isKeyRevoked(key)) {
                initKeys(key)
                return curPrivateKey
            }
        }
        return null
    }

    fun getPublicKey(): String? {
        if (curPublicKey != null && loadedKeyName != null && !isKeyRevoked(loadedKeyName!!)) return curPublicKey
        for (key in getAllKeyNames() ?: return null) {
            if (!isKeyRevoked(key)) {
                initKeys(key)
                return curPublicKey
            }
        }
        return null
    }

    private fun initKeys(keyName: String) {
        // Also sets keyName, so getKeyName reports the folder whose keys are loaded.
        this.keyName = keyName
        loadedKeyName = keyName
        curPrivateKey = getPrivateAssetContent(keyName)
        curPublicKey = getPublicAssetContent(keyName)
    }

    fun isKeyRevoked(keyName: String): Boolean =
        sp.getBoolean("revoked_$keyName", false)

    fun revokeKey(keyName: String) {
        sp.edit().putBoolean("revoked_$keyName", true).apply()
    }

    private fun getPrivateAssetContent(keyName: String) =
        getAssetContent("$KEYS_DIRECTORY/$keyName/$PRIVATE_KEY_PATH")

    private fun getPublicAssetContent(keyName: String) =
        getAssetContent("$KEYS_DIRECTORY/$keyName/$PUBLIC_KEY_PATH")

    private fun getAssetContent(path: String): String {
        // Reads the whole asset as one string; open throws if the path is absent.
        return BufferedReader(InputStreamReader(context.assets.open(path))).let {
            val res: String = it.readText()
            it.close()
            res
        }
    }

    internal fun handleRevokedKey(statusCode: Int, onKeyIsRevoked: () -> Unit) {
        // Status 424 marks the current key as revoked before the callback runs, so a retry from
        // the callback gets the next unrevoked key from the getters.
        if (statusCode == REVOKED_KEY_CODE) {
            getLogger().verbose("Key ${getKeyName()} is revoked")
            revokeKey(getKeyName()!!)
            onKeyIsRevoked()
        }
    }

    /**
     * Equality and hash use only context and preferences, not the cached keys, so two instances
     * can be equal while holding different loaded keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AwsUtils) return false

        if (context != other.context) return false
        if (sp != other.sp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = context.hashCode()
        result = 31 * result + sp.hashCode()
        return result
    }

    override fun toString(): String {
        return "AwsUtils(context=$context, sp=$sp)"
    }
}
