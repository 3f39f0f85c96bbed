package com.jalmetia.myme.v6.activities.calendar

/**
 * A meeting placed on the day view: its left edge x, top y and height h, in pixels.
 */
data class Point(val x: Int, val y: Int, val h: Int)
