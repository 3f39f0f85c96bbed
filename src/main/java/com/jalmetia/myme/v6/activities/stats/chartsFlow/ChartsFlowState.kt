/*
 * Lists the steps of the chart creation flow, in the order they run.
 */
package com.jalmetia.myme.v6.activities.stats.chartsFlow

enum class ChartsFlowState {
    SOURCES,
    TIME_TYPES,
    NAME
}
