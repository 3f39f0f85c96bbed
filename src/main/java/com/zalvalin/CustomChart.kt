/*
 * Chart definition: data sources, chart type and optional title, falling back to a generated
 * description.
 */
package com.zalvalin

import com.zalvalin.Data.StreamableWithOrigin

data class CustomChart(
    val id: String,
    val dataSources: List<StreamableWithOrigin>,
    val chartType: ChartType,
    val title: String? = null
) {
    fun getTitleOrDefault(): String = title ?: description()
}
