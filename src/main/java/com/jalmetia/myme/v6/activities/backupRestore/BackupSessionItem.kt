/*
 * Holds one backup session's display data; the session list diffs rows using this class's
 * equality.
 */
package com.jalmetia.myme.v6.activities.backupRestore

data class BackupSessionItem(
    val sessionId: String,
    val lastUpdateTimestampSec: Long?,
    val displayName: String,
    val isCurrentDevice: Boolean,
    val sizeDisplay: String,
    val recordIdToOpen: String
)
