/*
 * Formats epoch milliseconds as a local date and time to the millisecond, using one shared
 * formatter in the default locale.
 */
package com.syroza

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val defaultDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

fun timestampToString(millis: Long) = defaultDateFormat.format(Date(millis))
