/*
 * Shows a card with a chart's title and its built view, or a no-data label when building yields
 * nothing. Both constructors inflate item_stats_card into the card itself, so build and
 * enableClose can find the child views by id.
 */
package com.jalmetia.myme.v6.activities.stats.chartCard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalvalin.ChartsBuilders.ChartBuilder
import com.jalmetia.myme.R

class ChartCardView : FrameLayout {

    constructor(context: Context) : super(context) {
        FrameLayout.inflate(context, R.layout.item_stats_card, this)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        FrameLayout.inflate(context, R.layout.item_stats_card, this)
    }

    fun build(chart: ChartBuilder) {
        // Clearing first lets build run again on a recycled card without stacking old chart views.
        findViewById<FrameLayout>(R.id.chart_layout).removeAllViews()
        findViewById<TextView>(R.id.chart_title).text = chart.title
        // A null result means there is no chart view to show.
        when (val vis = chart.build(this.context)) {
            null -> {
                findViewById<TextView>(R.id.no_data_txt).visibility = View.VISIBLE
            }
            else -> {
                findViewById<TextView>(R.id.no_data_txt).visibility = View.GONE
                findViewById<FrameLayout>(R.id.chart_layout).addView(vis)
            }
        }
    }

    fun enableClose(enable: Boolean) {
        findViewById<ImageView>(R.id.delete_btn).visibility = if (enable) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }


}
