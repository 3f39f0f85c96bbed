/*
 * Timed, Loggable and Streamable record holding TextData entries in a mutable map by key.
 */
package com.jalmetia.syncDocs.text

import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.Streamable

import java.io.Serializable

data class MyMeTextRecord (
        override val id: String = "",
        override val timestamp: Long = 0L,
        override val duration: Long = 0L,
        val text: MutableMap<String, TextData> = mutableMapOf()
) : Serializable, Loggable, Streamable {
    /**
     * Builds a new map of copied TextData values, so edits to either map stay separate.
     */
    fun deepCopy() = copy(text = text.mapValues { it.value.copy() }.toMutableMap())
}
