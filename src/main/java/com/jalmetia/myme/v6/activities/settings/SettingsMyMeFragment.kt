/*
 * Shows the MyMe settings screen. It creates an empty preference screen, installs it, and lets the
 * activity-scoped SettingsViewModel fill it. Unlike the main and developer screens, it also hands
 * the fragment's own lifecycle to the builder.
 */
package com.jalmetia.myme.v6.activities.settings

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterPreferenceFragment

class SettingsMyMeFragment : MasterPreferenceFragment() {
    override fun getConfig() = ActivityConfig.details("MyMe")

    lateinit var viewModel: SettingsViewModel

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        viewModel = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)

        val context = preferenceManager.context

        val screen = preferenceManager.createPreferenceScreen(context)
        preferenceScreen = screen
        // The lifecycle belongs to this fragment, not to the activity.
        viewModel.buildMyMe(context, screen, lifecycle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
