/*
 * Picks a chart color: the given value, else a palette entry cycling by index.
 */
@file:JvmName("ChartBuilderExtensionsKt")

package com.zalvalin.ChartsBuilders

import com.jalmetia.logic_myme.Colors.CustomColors

fun ChartBuilder.getColor(colorValue: Int?, index: Int): Int {
    return colorValue ?: CustomColors.colors[index % CustomColors.colors.size]
}
