package com.interfaces.extensions

import java.util.Calendar
import java.util.Date

/**
 * Midnight, local time, of this date's day.
 */
fun Date.startOfDay(): Date = Calendar.getInstance().let {
    it.time = this
    it.set(Calendar.HOUR_OF_DAY, 0)
    it.set(Calendar.MINUTE, 0)
    it.set(Calendar.SECOND, 0)
    it.set(Calendar.MILLISECOND, 0)
    it.time
}
