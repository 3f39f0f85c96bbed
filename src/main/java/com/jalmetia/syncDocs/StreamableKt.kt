/*
 * Measures how much two timestamp-plus-duration spans overlap, multiplied by 1000.
 */
@file:JvmName("StreamableKt")

package com.jalmetia.syncDocs

fun Streamable.getOverlappingTime(streamable: Streamable): Long {
    val timeUnit = 1000L

    val start = Math.max(timestamp * timeUnit, streamable.timestamp * timeUnit)

    val end = Math.min((timestamp + duration) * timeUnit, (streamable.timestamp + streamable.duration) * timeUnit)

    // Disjoint spans give a negative result: spans 0+5 and 8+2 yield -3000.
    return end - start
}
