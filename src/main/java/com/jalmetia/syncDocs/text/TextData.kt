/*
 * One text entry with a tag and a quality score, mapped from JSON by Gson.
 */
package com.jalmetia.syncDocs.text

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TextData(
        val text: String = "",
        val tag: String = "",
        @SerializedName("text_quality") val textQuality: Double = 0.0
) : Serializable
