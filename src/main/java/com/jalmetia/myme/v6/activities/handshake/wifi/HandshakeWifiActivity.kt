/*
 * Hosts the wifi step of the handshake, switching between a description fragment and
 * SetupWifiFragment as WifiViewModel's state changes. The skipable flag comes from the intent and
 * defaults to true when absent; it is handed to the model through its Factory. When the flag is
 * set and a skip was recorded within the last 7 days, the activity finishes at once. The skip
 * button and back press both call configureWifiIsNotNeeded, which stores the skip and asks the
 * activity to finish only when skipable is true.
 */
package com.jalmetia.myme.v6.activities.handshake.wifi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.app
import com.jalmetia.myme.v6.activities.wifi.setup.SetupWifiFragment

class HandshakeWifiActivity : JalmetiaActivity() {

    companion object {

        private const val isSkipableKey = "skipable"

        fun createIntent(context: Context, skipable: Boolean): Intent {
            val i = Intent(context, HandshakeWifiActivity::class.java)
            i.putExtra(isSkipableKey, skipable)
            return i
        }

        private fun isSkipable(intent: Intent): Boolean {
            return intent.getBooleanExtra(isSkipableKey, true)
        }
    }

    /**
     * Lazy so that the intent is read when the model is first needed, not while the activity is
     * being constructed and has no intent yet.
     */
    private val wifiViewModel: WifiViewModel by lazy {
        ViewModelProviders.of(this, WifiViewModel.Factory(app, getSkipable())).get(WifiViewModel::class.java)
    }

    private fun getSkipable(): Boolean {
        return isSkipable(this.intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (wifiViewModel.shouldCloseOnStart()) {
            finish()
            return
        }

        setContentView(R.layout.activity_handshake_wifi)

        // The state is kept in the model, so after a recreation this observer receives it again
        // and sets the matching fragment.
        wifiViewModel.state.observe(this, Observer {
            if (it != null) {
                handleUiUpdates(it)
            }
        })

        wifiViewModel.onResultOk.observe(this, Observer { setResult(Activity.RESULT_OK) })
        wifiViewModel.onFinishRequest.observe(this, Observer { if (it != null) finish() })
        findViewById<Button>(R.id.skip_button).setOnClickListener { wifiViewModel.configureWifiIsNotNeeded() }

    }

    private fun handleUiUpdates(wifiState: WifiState) {
        when (wifiState) {
            WifiState.WIFI_DESCRIPTION -> setFragment(HandshakeWifiDescriptionFragment())
            WifiState.WIFI_SETUP -> setFragment(SetupWifiFragment())
        }
    }

    private fun setFragment(fragment: Fragment) {
        Utils.fragmentTransaction(this, fragment, R.id.frame_layout_main, false)
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // The skip button shows only on the setup fragment of a skipable flow; for example, state
        // WIFI_SETUP with skipable false keeps it hidden.
        showHeader(getSkipable() && wifiViewModel.state.value == WifiState.WIFI_SETUP)
    }

    private fun showHeader(isVisible: Boolean) {
        // This is null when a restored fragment attaches during super.onCreate, before
        // setContentView has run.
        val header = findViewById<Button>(R.id.skip_button) ?: return
        header.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling; in a skipable flow it also stores the skip time,
        // so a new start within 7 days closes at once.
        wifiViewModel.configureWifiIsNotNeeded()
    }
}
