package com.jalmetia.myme.v6.activities.stats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalvalin.ChartTimeUnit
import com.zalvalin.ChartsBuilders.ChartBuilder
import com.zalvalin.ChartsManager

class ChartsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Carries no data; each posted value signals one request to create a new chart.
     */
    val newChartReqLiveData = MutableLiveData<Unit>()

    /**
     * @param chartTimeUnit the time unit to build charts for
     * @return a livedata of all time unit charts
     */
    fun charts(chartTimeUnit: ChartTimeUnit): LiveData<List<ChartBuilder>> {
        // Charts are built for the given time unit only, so each time unit needs its own call and
        // observer.
        return ChartsManager.instance.getChartsLiveData(chartTimeUnit)
    }

    fun deleteChart(chartId: String) {
        ChartsManager.instance.deleteChart(chartId)
    }

}
