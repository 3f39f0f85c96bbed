/*
 * Three enum constants naming chart time spans: week, month, year.
 */
package com.zalvalin

enum class ChartTimeUnit {
    WEEK,
    MONTH,
    YEAR
}
