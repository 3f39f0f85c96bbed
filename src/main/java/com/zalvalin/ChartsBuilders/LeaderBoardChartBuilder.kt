/*
 * Builds a bar chart ranking time values. init turns the merged data points into one bar per point
 * at x positions 0, 1, 2 and so on, plus a parallel list of short names. build draws the bars with
 * time-formatted values and the names as x-axis labels. The names list is handed to
 * LeaderBoardFormatter, so its order must match the bar indices. Equality and hashing use only id,
 * title and data.
 */
package com.zalvalin.ChartsBuilders

import android.content.Context
import android.view.View
import com.zalvalin.Data.ChartsDataUtils
import com.zalvalin.Data.TimeDataPoint
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

class LeaderBoardChartBuilder(
    override val id: String,
    override val title: String,
    private val data: List<TimeDataPoint>,
) : ChartBuilder {
    private val entries: ArrayList<BarEntry> = ArrayList()

    private val names: ArrayList<String> = ArrayList()

    init {
        calculateData(ChartsDataUtils.sumMergeDataPoints(data, 4))
    }

    override val canBuild: Boolean
        get() = entries.isNotEmpty()

    override fun build(context: Context): View? {
        if (entries.isEmpty()) return null
        val chart = BarChart(context)
        val dataSet = BarDataSet(entries, "BarDataSet")
        val data = BarData(dataSet)
        data.setValueFormatter(TimeValueFormatter())
        chart.setData(data)

        chart.setFitBars(true)

        val yAxis = chart.axisLeft
        val xAxis = chart.xAxis

        // One y-axis label per bar is requested but not forced, and the axis starts at zero so bar
        // heights stay proportional.
        yAxis.setLabelCount(entries.size, /* force */ false)
        yAxis.axisMinimum = 0f
        yAxis.setValueFormatter(TimeValueFormatter())
        chart.setTouchEnabled(false)
        chart.description.apply { text = "" }
        chart.legend.apply { isEnabled = false }
        chart.axisRight.isEnabled = false
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.isGranularityEnabled = true
        // A granularity of 1 keeps x labels on whole positions, each of which indexes the names
        // list.
        xAxis.granularity = 1f
        xAxis.valueFormatter = LeaderBoardFormatter(names)
        chart.animateY(1000, Easing.Linear)
        chart.description = Description().apply { text = "" }
        return chart
    }

    private fun calculateData(listData: List<TimeDataPoint>) {
        // Bar index and name index come from the same loop, so names[i] labels the bar at x = i;
        // the name is the label's first space-separated word.
        listData.forEachIndexed { index, timeDataPoint ->
            val entry = BarEntry(index.toFloat(), timeDataPoint.yvalue.toFloat())
            entries.add(entry)
            names.add(timeDataPoint.label.split(" ")[0])
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LeaderBoardChartBuilder) return false

        return id == other.id &&
                title == other.title &&
                data == other.data
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + data.hashCode()
        return result
    }

    override fun toString(): String {
        return "LeaderBoardChartBuilder(id=$id, title=$title, data=$data)"
    }

    class LeaderBoardFormatter(private val listNames: List<String>) : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            // Positions past the last bar clamp to the last name, and fractions truncate: with
            // three names, 1.7 gives names[1] and 3.0 gives names[2].
            return if (value > listNames.size - 1) listNames[listNames.size - 1] else listNames[value.toInt()]
        }
    }

}
