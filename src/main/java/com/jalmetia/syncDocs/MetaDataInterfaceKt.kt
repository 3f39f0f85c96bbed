/*
 * Derives each MetaDataInterface's metadata map from its metadataLog. A write adds a timestamped
 * entry with a fresh id, and then the whole map is rebuilt. The rebuild applies entries by origin
 * priority and then creation time, so the last entry applied wins for each label.
 */
@file:JvmName("MetaDataInterfaceKt")

package com.jalmetia.syncDocs

import com.interfaces.UUIDShort
import com.jalmetia.syncDocs.faces.MyMeMetadata
import com.jalmetia.syncDocs.faces.OriginEnum

/**
 * Higher numbers win, because computeMetadata applies entries in ascending priority, so a user
 * value overrides every other origin.
 */
fun OriginEnum.priority(): Int{
    return when (this){
        OriginEnum.user -> 7
        OriginEnum.phone_contacts -> 6
        OriginEnum.google_drive -> 5
        OriginEnum.facebook -> 4
        OriginEnum.linkedin -> 3
        OriginEnum.google_photos -> 2
        OriginEnum.myme -> 1
    }
}
fun MetaDataInterface.addMetaData(label: MyMeMetaDataLabel, s: String?, origin: OriginEnum = OriginEnum.user){
    addMetaDataRaw(label.dbValue, s, origin)
}
fun MetaDataInterface.addMetaDataIfNotEmpty(label: MyMeMetaDataLabel, s: String?, origin: OriginEnum = OriginEnum.user){
    if (!s.isNullOrEmpty()){
        addMetaDataRaw(label.dbValue, s, origin)
    }
}

fun MetaDataInterface.addMetaDataRaw(label: String, s: String?, origin: OriginEnum = OriginEnum.user){
    // The write is skipped only if the value already equals s and a log entry matches label,
    // origin and value.
    if (metadata[label] == s && metadataLog.any{
            it.value.label == label &&
            it.value.origin == origin &&
            it.value.value == s
        }){
        return
    }
    val metaData = createMetaData(label, s, origin)
    metadataLog.put(metaData.id!!, metaData)
    computeMetadata()
}

private fun createMetaData(label: String, value: String?, origin: OriginEnum): MyMeMetadata {
    val metadata = MyMeMetadata()
    metadata.dateCreated = System.currentTimeMillis()/1000
    metadata.id = UUIDShort().string
    metadata.value = value ?: ""
    metadata.label = label
    metadata.origin = origin
    return metadata
}

private fun MetaDataInterface.computeMetadata(): MutableMap<String, String> {
    val computed = mutableMapOf<String, String>()
    // Example: for one label, myme "A" created at 5 and user "B" created at 1 sort myme first, so
    // "B" is stored.
    metadataLog.entries.sortedWith(compareBy({ (it.value.origin ?: OriginEnum.user).priority() }, { it.value.dateCreated }))
        .forEach { (_, value) ->
            value.value?.let {
                computed[value.label!!] = it
            } ?: computed.remove(value.label)
        }
    // Refills the existing map instead of replacing it, since metadata is a val.
    metadata.clear()
    computed.forEach {
        metadata[it.key] = it.value
    }
    return computed
}
