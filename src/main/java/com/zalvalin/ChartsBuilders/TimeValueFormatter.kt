/*
 * Formats chart values and point labels as time text, passing the float value or the entry's y to
 * ChartsDataUtils.convertValueToTime.
 */
package com.zalvalin.ChartsBuilders

import com.zalvalin.Data.ChartsDataUtils
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter

class TimeValueFormatter : ValueFormatter() {

        override fun getFormattedValue(value: Float): String = ChartsDataUtils.convertValueToTime(value)

        override fun getPointLabel(entry: Entry): String = ChartsDataUtils.convertValueToTime(entry.y)

    }
