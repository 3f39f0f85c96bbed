/*
 * Holds a calendar label's title, start time, optional end time and kind.
 */
package com.jalmetia.myme.v6.activities.calendar

data class CalendarLabel(
        val title: String?,
        val startTime: Long,
        val endTime: Long?,
        val type: CalendarLabelType)
