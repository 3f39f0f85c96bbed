/*
 * Holds one contact's image id, display name, person id and last-seen time for display.
 */
package com.jalmetia.logic_myme.db.dataClasses

data class ContactData(
    val imageId: String,
    val timeStampLastSeen: Long,
    val relativeTimeString: String,
    val displayName: String,
    val personId: String,
)
