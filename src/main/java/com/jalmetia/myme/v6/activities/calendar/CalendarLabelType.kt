/*
 * Kinds of calendar label; the labels built in CalendarViewModel use EVENT.
 */
package com.jalmetia.myme.v6.activities.calendar

enum class CalendarLabelType {
    LOCATION,
    EVENT
}
