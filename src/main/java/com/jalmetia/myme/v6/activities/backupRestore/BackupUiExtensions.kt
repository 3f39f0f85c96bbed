/*
 * Turns byte counts and timestamps into short display strings for the backup screens.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val Long.toStringRepresentingBytes: String
    get() {

        val gGs = this / (1024 * 1024 * 1024)
        val megaBytes = this / (1024 * 1024)
        val kiloBytes = (this / 1024)
        val mGs = megaBytes % 1024
        val kGs = kiloBytes % (1024 * 1024)

        // Picks the largest unit with a nonzero whole count and truncates the rest, so 5,242,880
        // gives 0 GB and then "5 MB", 2048 gives "2 KB", and zero or negative gives "Unknown".
        return when {
            gGs > 0 -> "$gGs GB"
            mGs > 0 -> "$mGs MB"
            kGs > 0 -> "$kGs KB"
            this > 0 -> "$this bytes"
            else -> "Unknown"
        }
    }

/**
 * Created on first use and then shared by every date formatting call.
 */
private val formatter by lazy { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }

val Date.toFormattedDate: String
    get() = formatter.format(this)

val Long.toFormattedDate: String
    get() = Date(this).toFormattedDate
