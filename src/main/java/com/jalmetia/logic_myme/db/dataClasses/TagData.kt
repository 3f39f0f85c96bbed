/*
 * Mutable tag summary in which only lastSeen is read-only; childTags defaults to empty.
 */
package com.jalmetia.logic_myme.db.dataClasses

data class TagData(
    var totalPeople: Int,
    var imageIds: List<String>,
    var tagName: String,
    var tagId: String,
    var tagColor: Int,
    val lastSeen: Long,
    var isEditableTag: Boolean,
    var childTags: List<String> = emptyList(),
)
