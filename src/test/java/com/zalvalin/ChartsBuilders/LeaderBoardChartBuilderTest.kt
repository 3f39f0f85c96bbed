/*
 * Robolectric tests of LeaderBoardChartBuilder: a list of time points becomes a BarChart with one
 * bar per person, and an empty list builds no chart.
 */
package com.zalvalin.ChartsBuilders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.github.mikephil.charting.charts.BarChart
import com.zalvalin.Data.TimeDataPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class LeaderBoardChartBuilderTest {

    @Test
    fun buildsOneBarPerPersonWithTheirSummedTimeAndFirstName() {
        // Dana's two points add up to 60 000 + 120 000 = 180 000 ms, while Omer has 3 600 000 ms.
        // The expected order, Omer then Dana, puts the larger total first rather than following
        // the order of the data.
        val data = listOf(
            TimeDataPoint(0.0, 60_000.0, "Dana Levi", "p1", null),
            TimeDataPoint(1.0, 3_600_000.0, "Omer Cohen", "p2", null),
            TimeDataPoint(2.0, 120_000.0, "Dana Levi", "p1", null)
        )
        val builder = LeaderBoardChartBuilder("lb", "Leaders", data)
        val chart = builder.build(RuntimeEnvironment.getApplication()) as BarChart

        val bars = chart.data.dataSet.entries
        assertEquals(listOf(3_600_000f, 180_000f), bars.map { it.y })
        // The axis label is only the first word of each name, read back through the x axis's
        // formatter at each bar's x.
        assertEquals(listOf("Omer", "Dana"), bars.map { chart.xAxis.valueFormatter.getFormattedValue(it.x) })
        // 3 600 000 ms is one hour, so the first bar's label reads "1h".
        assertEquals("1h", chart.data.valueFormatter.getPointLabel(bars[0]))
        assertFalse(chart.axisRight.isEnabled)

        // The view draws its bars.
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        chart.layout(0, 0, 400, 300)
        chart.draw(Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun noDataBuildsNoChart() {
        val builder = LeaderBoardChartBuilder("lb", "Leaders", emptyList())
        // With no points canBuild is false, and build returns null instead of an empty chart.
        assertFalse(builder.canBuild)
        assertEquals(null, builder.build(RuntimeEnvironment.getApplication()))
    }
}
