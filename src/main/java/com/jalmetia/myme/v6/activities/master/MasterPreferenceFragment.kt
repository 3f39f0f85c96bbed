/*
 * Preference-screen counterpart of MasterFragment: on each resume it passes getConfig() to a
 * hosting MasterActivity and does nothing under other hosts.
 */
package com.jalmetia.myme.v6.activities.master

import androidx.preference.PreferenceFragmentCompat

abstract class MasterPreferenceFragment : PreferenceFragmentCompat() {
    override fun onResume() {
        super.onResume()
        (activity as? MasterActivity)?.updateConfig(getConfig())
    }

    abstract fun getConfig(): ActivityConfig

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
