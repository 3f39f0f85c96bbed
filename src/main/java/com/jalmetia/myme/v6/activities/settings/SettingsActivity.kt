/*
 * Shows settings one fragment at a time in the placeholder view, creating each fragment from its
 * class name. Fragments open by three routes: the main screen on first creation, preference taps
 * that name a fragment, and names posted to the activity-scoped SettingsViewModel. Only the first
 * screen skips the back stack, so Back steps through the opened screens and then leaves the
 * activity.
 */
package com.jalmetia.myme.v6.activities.settings

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity

class SettingsActivity : MasterActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    override fun getActivityConfig() = ActivityConfig.main("Settings")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // After recreation, the fragment manager restores the shown fragment itself. Adding the
        // main one again here would replace it.
        if (savedInstanceState == null) {
            openFragmentFromString(SettingsMainFragment::class.java.name, false)
        }

        ViewModelProviders.of(this).get(SettingsViewModel::class.java)
                .requestOpenFragment.observe(this, Observer { classname ->
                    classname?.let {
                        openFragmentFromString(it, true)
                    }
                })
    }

    override fun onDestroy() {
        // A rotation rebuilds every screen in the new activity, so the old ones' bindings end here.
        if (isChangingConfigurations) ViewModelProviders.of(this).get(SettingsViewModel::class.java).clearScreens()
        super.onDestroy()
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat?, pref: Preference?): Boolean {
        pref?.fragment?.let {
            openFragmentFromString(it, true)
            return true
        }

        return false
    }

    private fun openFragmentFromString(fragmentClassName: String, animated: Boolean) {
        // Class.forName throws if the name is unknown. A class that is not a Fragment gives null,
        // and nothing opens.
        val fragment: Fragment? = Class.forName(fragmentClassName).newInstance() as? Fragment

        fragment?.let {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.fragment_placeholder, it)
                // The flag only decides back-stack entry here.
                if (animated) addToBackStack(null)
                commit()
            }
        }
    }
}
