/*
 * Reshapes TimeDataPoint lists for charts and formats millisecond values as short labels. Both
 * list operations group points by id. compress merges overlapping spans, reading yvalue as a
 * duration from xtimestampMs. sumMergeDataPoints sums each group into one point and can keep only
 * the largest.
 */
package com.zalvalin.Data

import java.util.concurrent.TimeUnit

object ChartsDataUtils {

    /**
     * Output keeps ids in order of first appearance, because groupBy preserves insertion order,
     * and each id's points come out sorted by start time.
     */
    fun compress(rawData: List<TimeDataPoint>): List<TimeDataPoint> {
        val compressed = mutableListOf<TimeDataPoint>()
        val groupedData = rawData.groupBy { it.id }

        for (group in groupedData.values) {
            compressed.addAll(compressListSameId(group))
        }

        return compressed
    }

    fun compressListSameId(points: List<TimeDataPoint>): List<TimeDataPoint> {
        val sortedPoints = points.sortedBy { it.xtimestampMs }
        val compressed = mutableListOf<TimeDataPoint>()

        for (point in sortedPoints) {
            val lastPoint = compressed.lastOrNull()
            if (lastPoint != null) {
                val lastEndTime = lastPoint.xtimestampMs + lastPoint.yvalue
                val proposedEndTime = point.xtimestampMs + point.yvalue
                val maxEndTime = maxOf(lastEndTime, proposedEndTime)

                // A point that starts strictly before the previous end is merged into it, so
                // (0,10) then (5,10) becomes (0,15). (10,5) after (0,10) only touches and stays
                // separate. The merged point keeps the earlier point's label, id and color.
                if (point.xtimestampMs < lastEndTime) {
                    compressed[compressed.size - 1] = lastPoint.copy(
                        yvalue = maxEndTime - lastPoint.xtimestampMs
                    )
                } else {
                    compressed.add(point)
                }
            } else {
                compressed.add(point)
            }
        }

        return compressed
    }

    /**
     * When top is given, equal yvalues come out in reverse of their group order, because the
     * stable sort is reversed afterwards.
     */
    fun sumMergeDataPoints(rawData: List<TimeDataPoint>, top: Int? = null): List<TimeDataPoint> {
        // Step 1: Group by ID
        val groupedData = rawData.groupBy { it.id }

        // Step 2: Merge all points that share the same ID
        val mergedList = groupedData.map { (id, dataPoints) ->
            mergeDataPoints(dataPoints)
        }.filterNotNull()

        // Step 3: Sort by yvalue in descending order and take the top K elements
        return if (top != null) {
            // Orders by yvalue, largest first; a negative top throws.
            mergedList.sortedBy { it.yvalue }.reversed().take(top)
        } else {
            mergedList
        }
    }

    /**
     * Returns null for an empty list or mixed ids. Otherwise the sum of yvalue is paired with the
     * first point's timestamp, label and color.
     */
    fun mergeDataPoints(dataPoints: List<TimeDataPoint>): TimeDataPoint? {
        if (dataPoints.isEmpty()) return null

        val firstDataPoint = dataPoints.first()
        val sameId = dataPoints.all { it.id == firstDataPoint.id }

        return if (sameId) {
            val sumY = dataPoints.sumOf { it.yvalue }
            TimeDataPoint(
                xtimestampMs = firstDataPoint.xtimestampMs,
                yvalue = sumY,
                label = firstDataPoint.label,
                id = firstDataPoint.id,
                color = firstDataPoint.color
            )
        } else {
            null
        }
    }

    /**
     * Truncates to whole milliseconds and shows only the largest nonzero whole unit: 5,400,000
     * gives 1h, 90,000 gives 1m, 45,000 gives 45s, and anything under 1,000 gives 0s.
     */
    fun convertValueToTime(f: Float): String {
        val s = TimeUnit.MILLISECONDS.toSeconds(f.toLong())
        val m = TimeUnit.MILLISECONDS.toMinutes(f.toLong())
        val d = TimeUnit.MILLISECONDS.toDays(f.toLong())
        val wholeHoursInMinutes = m / 60 * 60
        val minutesPastHour = m - (wholeHoursInMinutes)
        val secondsPastMinute = s - wholeHoursInMinutes * 60 - 60 * minutesPastHour
        return if(d > 0) {
            "${d}d"
        } else if(m / 60 > 0) {
            "${m / 60}h"
        } else if(minutesPastHour > 0) {
            "${minutesPastHour}m"
        } else {
            "${secondsPastMinute}s"
        }
    }
}
