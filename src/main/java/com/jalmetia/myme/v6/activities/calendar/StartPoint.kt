/*
 * Sealed set of cases: None, FirstMeeting, or TimeInDay carrying a time.
 */
package com.jalmetia.myme.v6.activities.calendar

sealed class StartPoint {
    object None : StartPoint()
    object FirstMeeting : StartPoint()
    data class TimeInDay(val time:Long) : StartPoint()
}
