/*
 * Contract for objects that turn prepared data into a chart View.
 */
package com.zalvalin.ChartsBuilders

import android.content.Context
import android.view.View

interface ChartBuilder {

    val id: String

    val title: String

    val canBuild: Boolean

    fun build(context: Context): View?

}
