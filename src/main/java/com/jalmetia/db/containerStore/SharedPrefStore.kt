/*
 * Backs the string key-value store with an Android SharedPreferences file chosen by name. It keeps
 * the context so that a sibling store can open a different file.
 */
package com.jalmetia.db.containerStore

import android.content.Context
import android.content.SharedPreferences
import com.interfaces.extensions.spWithName

internal class SharedPrefStore(private val context: Context, fileName: String) : MetaDataStore {

    private val sp: SharedPreferences = context.spWithName(fileName)

    override fun get(key: String): String? = sp.getString(key, null)

    override fun set(key: String, value: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putString(key, value).apply()
    }

    override fun createInstanceForDifferentPath(newPath: String): MetaDataStore {
        return SharedPrefStore(context, newPath)
    }

    override fun clear() {
        sp.edit().clear().apply()
    }

    /**
     * A null value removes its key and any other value is stored, and one editor applies the whole
     * batch together.
     */
    override fun updateAll(map: Map<String, String?>) {
        val edit = sp.edit()
        map.forEach { (k, v) ->
            if (v == null) edit.remove(k)
            else edit.putString(k, v)
        }
        edit.apply()
    }

    override fun iterate(block: (String, String) -> Unit) {
        // Entries whose stored value is not a String are skipped.
        sp.all.toMap().forEach { (k, v) -> (v as? String)?.let { block(k, it) } }
    }

}
