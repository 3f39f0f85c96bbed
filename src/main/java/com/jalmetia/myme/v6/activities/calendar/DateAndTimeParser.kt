/*
 * Converts a duration string such as "-P1DT2H30M" to milliseconds in one pass over its characters.
 * Digits build up in value until a unit letter (W, D, H, M, S) stores it in a field. A null or
 * empty string, or an unknown letter, logs a warning and returns 0, while a missing 'P' throws
 * IllegalArgumentException.
 */
package com.jalmetia.myme.v6.activities.calendar

import com.syroza.logger

class DateAndTimeParser{
    companion object {
        // Converts an RFC 2445 duration such as "-P1DT2H30M" into milliseconds
        fun rfc2445ToMilliseconds(duration: String?): Long {
            if (duration.isNullOrEmpty())
            {
                logger.warning("Duration fetched from calendar event is empty or null")
                return 0
            }
            val len = duration!!.length
            var state: Int
            val sign: Int
            if (duration[0] == '-') {
                state = 1
                sign = -1
            } else {
                state = if (duration[0] == '+') 1 else 0
                sign = 1
            }
            // A lone sign such as "-" returns 0 before it is indexed.
            if (len <= state) {
                return 0
            }
            if (duration[state] != 'P') {
                throw IllegalArgumentException("Duration.parse(str='$duration') expected 'P' at index=$state")
            }
            state += 1
            // A 'T' right after 'P', as in "PT15M", is skipped here.
            if (duration[state] == 'T') {
                state += 1
            }
            var r = 0
            var d = 0
            var h = 0
            var m = 0
            var s = 0
            var c: Char
            var value = 0
            for (i in state until len) {
                c = duration[i]
                // 48..57 are the codes of '0' to '9'.
                if (c.toInt() in 48..57) {
                    value = value * 10 + (c.toInt() - '0'.toInt())
                } else {
                    // 'M' always counts as minutes, so "P1M" gives 60000.
                    if (c.toInt() == 'W'.toInt()) {
                        r = value
                    } else if (c.toInt() == 'H'.toInt()) {
                        h = value
                    } else if (c.toInt() == 'M'.toInt()) {
                        m = value
                    } else if (c.toInt() == 'S'.toInt()) {
                        s = value
                    } else if (c.toInt() == 'D'.toInt()) {
                        d = value
                    } else if (c.toInt() == 'T'.toInt()) {
                        // the time separator keeps any pending digits
                        continue
                    } else {
                        logger.warning("Received a wrong format: Duration.parse(str='$duration') unexpected char '$c' at index=$i")
                        return 0
                    }
                    // value is reset after each unit, and a repeated unit overwrites the earlier
                    // one.
                    value = 0
                }
            }
            // For "-P1DT2H30M", 86400 + 7200 + 1800 = 95400 seconds, times 1000 and -1, gives
            // -95400000.
            return sign * 1000 * (r * 7 *24 *3600 + 3600 * h + 60 * m + s + 24*3600*d).toLong()

        }
    }
}
