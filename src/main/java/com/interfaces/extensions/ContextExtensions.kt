/*
 * Shortcuts on Context: the default shared preferences, private preferences under a given name,
 * and a debug check that tests bit 0x2 of applicationInfo.flags.
 */
package com.interfaces.extensions

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

val Context.sp: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(this)

fun Context.spWithName(name: String): SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)

fun Context.isDebugMode() = applicationInfo.flags and 0x2 == 0x2
