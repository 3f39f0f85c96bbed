/*
 * Concatenates the points from each provider added through use(), asking each for the same start
 * and end.
 */
package com.zalvalin.Data.RedMachines

import com.zalvalin.Data.ChartsDataAPI
import com.zalvalin.Data.TimeDataPoint

/**
 * Provides data from multiple `ChartsDataAPI` sources.
 */
class MultipleProviderDataProvider() : ChartsDataAPI {

    private val providers = mutableListOf<ChartsDataAPI>()

    fun use(provider: ChartsDataAPI) {
        providers.add(provider)
    }

    override fun data(start: Long, end: Long): List<TimeDataPoint> {
        val all = mutableListOf<TimeDataPoint>()
        // Output follows use() order, with no sorting or merging; no providers gives an empty
        // list.
        for (p in providers) {
            all.addAll(p.data(start, end))
        }
        return all
    }

}
