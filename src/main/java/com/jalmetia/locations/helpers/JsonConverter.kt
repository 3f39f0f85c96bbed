/*
 * Converts objects to JSON and back with one shared Gson instance, and logs the input before
 * rethrowing any error unchanged.
 */
package com.jalmetia.locations.helpers

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonConverter {
    private val gson = GsonBuilder()
            .serializeNulls()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .create()

    fun toJson(obj: Any): String {
        try {
            return gson.toJson(obj)
        } catch (e: Exception) {
            Log.e(JsonConverter::class.java.simpleName, "error while try to convert $obj ${e.message}")
            throw e
        }
    }

    fun <T> fromJson(strObj: String, cls: Class<T>): T {
        try {
            return gson.fromJson(strObj, cls)
        } catch (e: Exception) {
            Log.e(JsonConverter::class.java.simpleName, "error while try to convert $strObj to $cls ${e.message}")
            throw e
        }
    }

}
