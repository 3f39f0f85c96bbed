/*
 * Declares one query returning time data points for a from–to range.
 */
package com.zalvalin.Data

interface ChartsDataAPI {
    fun data(from: Long, to: Long): List<TimeDataPoint>
}
