package com.jalmetia.myme.swu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.wifi.WifiActivity

/**
 * Software upgrade screen: its layout holds the swu fragments, which share this activity's
 * SWUSyncViewModel. Finishes with RESULT_OK when the installation's progress has run out.
 */
class SWUSyncActivity : MasterActivity() {

    private lateinit var viewModel: SWUSyncViewModel

    override fun getActivityConfig() = ActivityConfig.details("Software Update")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SWUSyncViewModel::class.java)
        setContentView(R.layout.activity_swu_sync)

        viewModel.openWifi.observe(this, Observer {
            startActivityForResult(Intent(this, WifiActivity::class.java), REQUEST_WIFI)
        })
        viewModel.finishSelf.observe(this, Observer {
            setResult(Activity.RESULT_OK)
            finish()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the wifi screen: ask the device for the upgrade state again.
        if (requestCode == REQUEST_WIFI) viewModel.onActivityResult()
    }

    companion object {
        private const val REQUEST_WIFI = 1
    }
}
