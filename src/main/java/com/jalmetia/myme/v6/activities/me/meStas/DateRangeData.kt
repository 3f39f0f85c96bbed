/*
 * Holds serializable start and end times in epoch milliseconds and turns them into a label whose
 * pattern depends on the range type.
 */
package com.jalmetia.myme.v6.activities.me.meStas

import java.io.Serializable
import java.text.SimpleDateFormat

data class DateRangeData(val startTime: Long, val endTime: Long, private val dateRange: DateRangeType) : Serializable {

    val text: String get() {
        // DAY shows only the start time; the other types join start and end with " - ", and only
        // YEAR includes the year.
        return when (dateRange) {
            DateRangeType.DAY -> convertDateToStr("EEEE MMM d", startTime)
            DateRangeType.WEEK -> convertDateToStr("EE MMM d", startTime) + " - " + convertDateToStr("EE MMM d", endTime)
            DateRangeType.MONTH -> convertDateToStr("MMM d", startTime) + " - " + convertDateToStr("MMM d", endTime)
            DateRangeType.YEAR -> convertDateToStr("MMM d yyyy", startTime) + " - " + convertDateToStr("MMM d yyyy", endTime)
        }
    }

    private fun convertDateToStr(format: String, time: Long): String{
        // Uses the default locale and time zone, so the same times can give different text on
        // different devices.
        val formatter = SimpleDateFormat(format)
        return formatter.format(time)
    }
}
