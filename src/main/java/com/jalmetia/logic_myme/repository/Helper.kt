/*
 * Stateless helpers: XOR two strings and Base64-encode the bytes, Base64-encode raw or JPEG image
 * bytes, format or test Long millisecond values, and pick an A-Z section letter.
 */
package com.jalmetia.logic_myme.repository

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.experimental.xor

/**
 * Both strings become UTF-8 bytes that are XORed in pairs. zip stops at the shorter array, so the
 * result covers only min(len1, len2) bytes.
 */
fun encodeStrings(str1: String, str2: String): String {
    val str1Bytes = str1.toByteArray()
    val str2Bytes = str2.toByteArray()

    // XOR byte by byte, up to the shorter of the two
    val xorBytes = str1Bytes.zip(str2Bytes) { first, second -> second xor first }.toByteArray()

    return android.util.Base64.encodeToString(xorBytes, DEFAULT_BUFFER_SIZE)
}

fun convertInputStreamImageToBase64(inputStream: InputStream): String {
    // Read the image bytes from the input stream
    val outputStream = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    var length: Int
    // Copies in 1024-byte chunks until read returns -1. The stream is left open.
    while (inputStream.read(buffer).also { length = it } != -1) {
        outputStream.write(buffer, 0, length)
    }
    val imageBytes = outputStream.toByteArray()

    // Convert the image bytes to a base64 string
    return android.util.Base64.encodeToString(imageBytes, DEFAULT_BUFFER_SIZE)
}
fun convertBitmapToBase64(bitmap: Bitmap): String {
    val outputStream = ByteArrayOutputStream()
    // The bitmap is recompressed as JPEG at quality 100, so the Base64 text always holds JPEG
    // bytes.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
    return convertInputStreamImageToBase64(ByteArrayInputStream(outputStream.toByteArray()))
}

/**
 * Uses the device locale and time zone, e.g. "Monday Jan 05 at 3:07 PM".
 */
fun Long.getTimestampToDate(): String {
    val getDate = SimpleDateFormat("EEEE MMM dd 'at' h:mm a", Locale.getDefault())
    val netDate = Date(this)
    return getDate.format(netDate)
}

/**
 * Treats the value as a duration. 3,900,000 ms is 65 minutes, so hours is 1 and 65 - 60 = 5,
 * giving "1:05". A positive value under one minute gives "<0:01".
 */
fun Long.getToShortTimeFormat(): String {
    val hours = TimeUnit.MILLISECONDS.toHours(this)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(this)
    if (this > 0 && minutes < 1) return "<0:01"

    val remainingMinutesStr = if (minutes - 60 * hours < 10) "0${minutes - 60 * hours}" else "${minutes - 60 * hours}"
    return "${hours}:${remainingMinutesStr}"
}
/**
 * Both ends of the seven-day window are included, and future times give false.
 */
fun Long.isTimeInLastWeek(): Boolean = Date().time.let { now -> (now - 7*24*3600*1000) <= this && now >= this }

/**
 * Compares year and day of year in the default time zone.
 */
fun Long.isTimeToday(): Boolean {
    val todayCal = Calendar.getInstance()
        .apply {
            timeInMillis = System.currentTimeMillis()
        }
    val dateCal = Calendar.getInstance()
        .apply {
            timeInMillis = this@isTimeToday
        }
    return todayCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
            todayCal.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)
}
/**
 * For example "bob" gives "B", while an empty string, a digit or "é" gives otherSectionString.
 */
fun String.getAlphabeticSection(otherSectionString: String): String {
    if (this.isEmpty()) {
        return otherSectionString
    }
    val c: Char = this[0].uppercaseChar()
    return if (c in 'A'..'Z') {
        c.toString()
    } else otherSectionString
}
