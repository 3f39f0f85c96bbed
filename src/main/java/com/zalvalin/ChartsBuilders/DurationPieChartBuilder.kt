/*
 * Builds a pie chart of time values, all prepared once in init. The merged data points are sorted
 * by value, and the top three are kept while any rest fold into one slice. Each slice becomes a
 * PieEntry with a time-formatted label plus a color. build then only styles a PieChart from the
 * stored entries and colors, returning null when there are none. Equality and hashing use the
 * constructor arguments, not the derived entries.
 */
package com.zalvalin.ChartsBuilders

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.zalvalin.Data.ChartsDataUtils
import com.zalvalin.Data.TimeDataPoint
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry

class DurationPieChartBuilder(
    override val id: String,
    override val title: String,
    private val data: List<TimeDataPoint>,
    private val isFull: Boolean = true
) : ChartBuilder {

    private val entries: ArrayList<PieEntry> = ArrayList()
    /**
     * Holds color resource ids, one per slice in slice order; build resolves them with
     * ContextCompat.getColor.
     */
    private var colors: List<Int> = listOf()

    init {
        val mergeList = ChartsDataUtils.sumMergeDataPoints(data)
        calculateData(mergeList)
        // Colors follow slice order: explicit color first, else palette by index.
        if (colors.isEmpty()) colors = getDataToShow(mergeList).mapIndexed  { i, timeDataPoint ->  getColor(colorValue = timeDataPoint.color , index = i)  }
    }

    override val canBuild: Boolean
        get() = entries.isNotEmpty()

    override fun build(context: Context): View? {
        if (entries.isEmpty()) return null
        val chart = PieChart(context)
        val dataSet: PieDataSet = PieDataSet(entries, "").apply {
            colors = this@DurationPieChartBuilder.colors.map { ContextCompat.getColor(context, it) }
        }
        val data = PieData(dataSet)
        data.setDrawValues(false)
        data.setValueTextSize(15f)
        data.setValueFormatter(TimeValueFormatter())
        chart.data = data
        chart.description = Description().apply { text = "" }

        chart.setUsePercentValues(true)
        chart.setDrawEntryLabels(false)  // <-- Disable the slice labels here

        // A full chart is a solid pie with a legend; otherwise it is a ring with an 80 percent
        // hole and no legend.
        chart.isDrawHoleEnabled = !isFull
        chart.holeRadius = 80f
        chart.legend.isEnabled = isFull
        chart.setNoDataText("")
        chart.setTouchEnabled(false)
        return chart
    }

    /**
     * Each entry label joins the slice name with its value in time form via buildLabelText;
     * entries is only appended to, so this must run just once.
     */
    private fun calculateData(mergeList: List<TimeDataPoint>) {
        val mergeListFiltered = getDataToShow(mergeList)
        val entries = mergeListFiltered.map { PieEntry(it.yvalue.toFloat(), buildLabelText(it.label, it.yvalue.toFloat())) }
        this.entries.addAll(entries)
    }

    /**
     * More than four points collapse to four slices: six points give the top three plus "All
     * Others (3)" with summed values and the first folded point's color; exactly four stay as they
     * are.
     */
    private fun getDataToShow(mergeList: List<TimeDataPoint>): List<TimeDataPoint> {
        val sorted = mergeList.sortedByDescending { it.yvalue }
        var dataList = sorted.toMutableList()
        if (sorted.size > 4) {
            val toSum = dataList.subList(3, dataList.size)
            val otherDurationDataPoint = TimeDataPoint(
                xtimestampMs = toSum.sumOf { it.xtimestampMs },
                yvalue = toSum.sumOf { it.yvalue },
                label = "All Others (${toSum.size})",
                id = "0",
                color = toSum.first().color
            )
            dataList = sorted.subList(0, 3).map {
                // Keeps only the first space-separated word and writes it into the point itself,
                // so later reads of these points see the shortened label.
                it.label = it.label.split(" ")[0]
                it
            }.toMutableList()
            dataList.add(otherDurationDataPoint)
        }
        return dataList
    }

    private fun buildLabelText(label: String, yvalue: Float): String {
        return "${label}: ${ChartsDataUtils.convertValueToTime(yvalue)}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DurationPieChartBuilder) return false

        return id == other.id &&
                title == other.title &&
                data == other.data &&
                isFull == other.isFull
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + data.hashCode()
        result = 31 * result + (if (isFull) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "DurationPieChartBuilder(id=$id, title=$title, data=$data, isFull=$isFull)"
    }
}
