/*
 * Pairs a start and end time with a StartPoint value.
 */
package com.jalmetia.myme.v6.activities.calendar

data class DateData(val startTime: Long, val endTime:Long, val visibleStartPoint: StartPoint)
