/*
 * Pairs a string id with a TimeDataPoint that can be replaced.
 */
package com.jalmetia.myme.v6.activities.me.meStas

import com.zalvalin.Data.TimeDataPoint

data class Circle(val id: String, var timeDataPoint: TimeDataPoint)
