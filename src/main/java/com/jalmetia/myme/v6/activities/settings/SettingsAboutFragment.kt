/*
 * Defines the About settings screen as a preference fragment that reports an ActivityConfig titled
 * "About" and installs an empty preference screen.
 */
package com.jalmetia.myme.v6.activities.settings

import android.os.Bundle

import androidx.lifecycle.ViewModelProviders

import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterPreferenceFragment

class SettingsAboutFragment : MasterPreferenceFragment() {

    lateinit var viewModel: SettingsViewModel

    override fun getConfig(): ActivityConfig {
        return ActivityConfig.details("About")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Scoped to the hosting activity, so this is the same SettingsViewModel instance its other
        // fragments get.
        viewModel = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)

        val context = preferenceManager.context
        // No preferences are added, so the screen renders empty.
        val screen = preferenceManager.createPreferenceScreen(context)
        preferenceScreen = screen
    }

}
