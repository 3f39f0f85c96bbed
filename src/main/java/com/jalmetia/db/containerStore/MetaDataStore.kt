/*
 * Declares a string key-value store supporting bulk updates, clearing, iteration, and sibling
 * stores at other paths.
 */
package com.jalmetia.db.containerStore

interface MetaDataStore {
    operator fun get(key: String): String?

    operator fun set(key: String, value: String)

    fun createInstanceForDifferentPath(newPath: String): MetaDataStore

    fun iterate(block: (String, String) -> Unit)

    fun clear()

    fun updateAll(map: Map<String, String?>)
}
