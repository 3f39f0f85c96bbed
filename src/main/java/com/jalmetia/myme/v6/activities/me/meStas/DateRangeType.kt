/*
 * Span lengths that choose DateRangeData's label format.
 */
package com.jalmetia.myme.v6.activities.me.meStas

enum class DateRangeType{
    DAY, WEEK, MONTH, YEAR
}
