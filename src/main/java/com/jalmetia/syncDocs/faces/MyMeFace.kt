package com.jalmetia.syncDocs.faces

import com.google.gson.annotations.SerializedName
import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.Streamable
import java.io.Serializable

/**
 * Represents singular entries of faces seen by MyMe.
 *
 * @param id          object ID
 * @param timestamp   milliseconds from creation of entry
 * @param imageId     image ID
 * @param duration    how long did this face stay in view?
 * @param smiled      did contact smile?
 */
data class MyMeFace(
        @SerializedName("id") override val id: String = "",
        @SerializedName("timestamp") override val timestamp: Long = 0,
        @SerializedName("duration") override val duration: Long = 0,
        @SerializedName("image_id") val imageId: String = "",
        @SerializedName("smiled") val smiled: Boolean = false
) : Serializable, Loggable, Streamable
