package com.jalmetia.syncDocs.faces

import com.google.gson.annotations.SerializedName
import com.jalmetia.syncDocs.MetaDataInterface
import java.io.Serializable

/**
 * Represents people documented by *MyMe* i.e.: family, friends
 *
 * @param imageIds   image IDs of the contact, each mapped to a number
 * @param id         object ID
 * @param metadata   extra data documented by the user
 * @param metadataLog   log entries of metadata editing done by the user
 */
data class MyMeContact(
    @SerializedName("image_ids") var imageIds: MutableMap<String, Int> = mutableMapOf(),
    @SerializedName("id") override var id: String = "",
    @SerializedName("metadata") override var metadata: MutableMap<String, String> = mutableMapOf(),
    @SerializedName("metadata_log") override var metadataLog: MutableMap<String, MyMeMetadata> = mutableMapOf()
) : Serializable, MetaDataInterface {

    /**
     * All three maps are rebuilt so that adding or removing entries on one contact never affects
     * the other.
     */
    fun deepCopy(): MyMeContact {
        // Immutable String and Int values are shared, but each metadataLog value is replaced by
        // its own copy() result.
        return copy(
            imageIds = imageIds.mapValues { it.value }.toMutableMap(),
            metadata = metadata.mapValues { it.value }.toMutableMap(),
            metadataLog = metadataLog.mapValues { it.value.copy() }.toMutableMap()
        )
    }
}
