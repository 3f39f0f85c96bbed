/*
 * Keeps a one-way flag in the default SharedPreferences: it reads false until
 * setCreatedDefaultCharts writes true, and nothing here resets it.
 */
package com.jalmetia.logic_myme

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Points of initialization in the app
 */
object Initialization {
    private var key_created_default_charts = "myme.charts.created_default"

    fun hasCreatedDefaultCharts(context: Context): Boolean {
        var sp = getSp(context)
        return sp.getBoolean(key_created_default_charts, false)
    }

    fun setCreatedDefaultCharts(context: Context) {
        var sp = getSp(context)
        // apply writes to disk in the background, but a following read in the same process already
        // sees true.
        sp.edit()
                .putBoolean(key_created_default_charts, true)
                .apply()
    }

    private fun getSp(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }


}
