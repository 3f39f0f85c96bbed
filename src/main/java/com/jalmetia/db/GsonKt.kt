/*
 * Turns a map into a typed object through a JSON round-trip with one shared Gson. A null map
 * yields null.
 */
@file:JvmName("GsonKt")

package com.jalmetia.db

import com.google.gson.Gson

val gson = Gson()

fun <T> serializeToClass(map: Map<String, Any?>?, cls: Class<T>): T? {
    if (map != null) {
        val s = gson.toJson(map)
        return gson.fromJson<T>(s, cls)
    }
    return null
}
