/*
 * Describes a group record that Gson maps to snake_case JSON keys. It holds contact and group id
 * maps, status flags, an owner, an update time and metadata. It also offers a copy whose mutable
 * maps are independent of the original.
 */
package com.jalmetia.syncDocs.faces

import com.google.gson.annotations.SerializedName
import com.jalmetia.syncDocs.MetaDataInterface
import java.io.Serializable

data class MyMeGroup (

    @SerializedName("contact_ids")
    var contactIds: MutableMap<String, Int> = mutableMapOf(),

    @SerializedName("group_ids")
    var groupIds: MutableMap<String, Boolean> = mutableMapOf(),

    @SerializedName("active")
    var active : Boolean = true,

    @SerializedName("recognition_enabled")
    var recognitionEnabled : Boolean = true,

    @SerializedName("owner")
    var owner : OwnerEnum = OwnerEnum.user,

    @SerializedName("updated_at")
    var updatedAt : Long = 0L,

    @SerializedName("id")
    override var id: String = "",

    @SerializedName("metadata")
    override var metadata: MutableMap<String, String> = mutableMapOf(),

    @SerializedName("metadata_log")
    override var metadataLog: MutableMap<String, MyMeMetadata> = mutableMapOf()

) : Serializable, MetaDataInterface {
    /**
     * Each map is rebuilt with toMutableMap and each log entry is duplicated with the data-class
     * copy, so changes to the copy's maps or log entries never reach this instance.
     */
    fun deepCopy() = MyMeGroup(
        contactIds = this.contactIds.toMutableMap(),
        groupIds = this.groupIds.toMutableMap(),
        active = this.active,
        recognitionEnabled = this.recognitionEnabled,
        owner = this.owner,
        updatedAt = this.updatedAt,
        id = this.id,
        metadata = this.metadata.toMutableMap(),
        metadataLog = metadataLog.map{ (key, md) -> key to md.copy() }.toMap().toMutableMap()

    )
}
