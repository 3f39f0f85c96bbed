/*
 * Holds one backup record's descriptive fields, plus a metadata map and entry log shaped like
 * MetaDataInterface's, with Gson names set by SerializedName. Every field has a default, so the
 * class can be built with no arguments.
 */
package com.jalmetia.syncDocs.backupRestore

import com.google.gson.annotations.SerializedName
import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.faces.MyMeMetadata
import java.io.Serializable

data class MyMeBackupRecord (
        @SerializedName("size_in_bytes")
        val sizeInBytes: Long = 0,
        @SerializedName("session_id")
        val sessionId: String = "",
        @SerializedName("id")
        override val id: String = "",
        @SerializedName("metadata_log")
        var metadataLog: MutableMap<String, MyMeMetadata> = mutableMapOf(),
        @SerializedName("s3key")
        val s3key: String = "",
        @SerializedName("user")
        val user: String = "",
        @SerializedName("action")
        var action: String = "keep",
        @SerializedName("content_md5")
        val contentMd5: String = "",
        @SerializedName("firmware_version")
        val firmwareVersion: String = "",
        @SerializedName("created_at")
        val createdAt: Long = 0,
        @SerializedName("metadata")
        var metadata: MutableMap<String, String> = mutableMapOf(),
        @SerializedName("device_id")
        val deviceId: String = ""
        ) : Serializable, Loggable{
    /**
     * Gives the copy its own maps and a copy() of each log entry, so edits to the copy's metadata
     * or entries don't reach this record. The other fields are shared as they are.
     */
    fun deepCopy(): MyMeBackupRecord = copy(
            metadataLog = metadataLog.mapValues { it.value.copy() }.toMutableMap(),
            metadata = metadata.toMutableMap())
}
