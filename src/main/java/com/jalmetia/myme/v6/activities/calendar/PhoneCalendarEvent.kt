/*
 * Holds an event's title, start and end times and all-day flag.
 */
package com.jalmetia.myme.v6.activities.calendar

data class PhoneCalendarEvent(
        val title:String,
        val startTime: Long,
        val endTime: Long,
        val isAllDay: Boolean
)
