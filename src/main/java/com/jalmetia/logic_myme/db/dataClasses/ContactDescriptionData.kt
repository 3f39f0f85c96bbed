/*
 * Describes a person met alongside another, where the last-seen timestamp may be null.
 */
package com.jalmetia.logic_myme.db.dataClasses

data class ContactDescriptionData(
    val imageId: String,
    val displayName: String,
    val personId: String,
    val timeStampLastSeen: Long?,
)
