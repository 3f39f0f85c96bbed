package com.zalvalin.Data

/**
 * compressListSameId treats Yvalue as a duration added to XtimestampMs.
 */
data class TimeDataPoint(val XtimestampMs: Double, var Yvalue: Double, var label: String, var id: String, var color: Int?)
