/*
 * Holds a diff string together with an integer version number.
 */
package com.jalmetia.db.sync

data class DiffSyncEdit(
    val diff: String,
    val version: Int
)
