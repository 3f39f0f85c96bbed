/*
 * Generates a default chart title from the sources' short display names and the chart type's
 * display name.
 */
@file:JvmName("CustomChartKt")

package com.zalvalin

import com.zalvalin.Data.StreamableWithOrigin

fun CustomChart.description(): String {
    return when (dataSources.size) {
        0 -> "Empty ${chartType.displayName} Chart"
        1 -> description(dataSources.first())
        2 -> description(dataSources.first(), dataSources.last())
        else -> {
            val namesShortNames = dataSources.map { it.displayNameShort() }
            namesShortNames.subList(0, namesShortNames.size - 1).joinToString(separator = ", ", truncated = "") +
                    " and ${namesShortNames.last()}" + " ${chartType.displayName}"
        }
    }
}

private fun CustomChart.description(origin: StreamableWithOrigin): String {
    return "${origin.displayNameShort()} ${chartType.displayName}"
}

private fun CustomChart.description(origin1: StreamableWithOrigin, origin2: StreamableWithOrigin): String {
    return "${origin1.displayNameShort()} vs ${origin2.displayNameShort()} ${chartType.displayName}"
}
