/*
 * Hosts the Wi-Fi setup screen: after inflating its layout it places a SetupWifiFragment into the
 * container view, and supplies MasterActivity with a details-style config titled for Wi-Fi setup.
 */
package com.jalmetia.myme.v6.activities.wifi

import android.os.Bundle

import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.wifi.setup.SetupWifiFragment

class WifiActivity: MasterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi)
        Utils.fragmentTransaction(this, SetupWifiFragment(), R.id.container, false)
    }

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.details("Setup MyMe Wifi")
    }
}
