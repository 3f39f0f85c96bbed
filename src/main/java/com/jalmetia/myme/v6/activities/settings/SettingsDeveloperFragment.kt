/*
 * Shows the developer options screen. It creates an empty preference screen, installs it, and then
 * has the activity-scoped SettingsViewModel fill it. The options therefore come from state shared
 * with the activity and the other settings fragments.
 */
package com.jalmetia.myme.v6.activities.settings

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterPreferenceFragment

class SettingsDeveloperFragment : MasterPreferenceFragment() {
    override fun getConfig() = ActivityConfig.details("Developer Options")

    lateinit var viewModel: SettingsViewModel

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Activity scope gives the same instance that SettingsActivity and the sibling screens
        // use.
        viewModel = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)

        val context = preferenceManager.context

        val screen = preferenceManager.createPreferenceScreen(context)
        preferenceScreen = screen
        viewModel.buildDeveloperOptions(context, screen)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
