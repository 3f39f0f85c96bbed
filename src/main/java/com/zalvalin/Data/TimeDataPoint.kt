package com.zalvalin.Data

/**
 * compressListSameId treats yvalue as a duration added to xtimestampMs.
 */
data class TimeDataPoint(val xtimestampMs: Double, var yvalue: Double, var label: String, var id: String, var color: Int?)
