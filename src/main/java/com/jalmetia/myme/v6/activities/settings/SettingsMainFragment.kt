/*
 * Shows the top settings screen, which SettingsActivity opens on first creation without a
 * back-stack entry. It creates an empty preference screen, installs it, and has the
 * activity-scoped SettingsViewModel add the items.
 */
package com.jalmetia.myme.v6.activities.settings

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterPreferenceFragment

class SettingsMainFragment : MasterPreferenceFragment() {
    override fun getConfig(): ActivityConfig = ActivityConfig.main("Settings")

    lateinit var viewModel: SettingsViewModel

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // requireActivity throws if the fragment is not attached to an activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)

        val context = preferenceManager.context

        val screen = preferenceManager.createPreferenceScreen(context)
        preferenceScreen = screen
        viewModel.buildMain(context, screen)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
