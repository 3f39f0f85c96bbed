package com.jalmetia.syncDocs.console

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Notification entry, close when needed
 *
 * @param id          object ID
 * @param code        text code
 * @param metadata    optional metadata used as template values
 * @param createdAt   milliseconds from creation of entry
 * @param actionRequired is action required from user?
 * @param level       entry level
 * @param isOpen      is the notification still being open?
 */
data class MyMeNotification(
    val id: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
    val code: Int = 0,
    val metadata: Map<String, String> = mutableMapOf(),
    @SerializedName("action_required") private val actionRequired: Boolean = false,
    private val level: LevelEnum = LevelEnum.info,
    @SerializedName("is_open") var isOpen: Boolean = false
) : Serializable {

    /**
     * copy() alone would share the metadata map with the original. This gives the copy its own
     * map, while keys and values stay shared because strings are immutable.
     */
    fun deepCopy(): MyMeNotification {
        return copy(metadata = metadata.toMutableMap())
    }
}
