package com.jalmetia.myme.settings

import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore

/**
 * The app's settings store: preferences and notification handlers read and write their values
 * through it, and it keeps them in the given SharedPreferences.
 */
class SharedPrefDataStore(private val sp: SharedPreferences) : PreferenceDataStore() {

    override fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()

    override fun getString(key: String, defValue: String?): String? = sp.getString(key, defValue)

    override fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    override fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    override fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    override fun getBoolean(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)
}
