/*
 * Covers the app with an error view while the handshake connection is down, and closes itself the
 * first time it reports being connected. Back presses are ignored. A hidden button opens the queue
 * screen after ten taps.
 */
package com.jalmetia.myme.v6.activities.ongoingEvents

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.activities.QueueActivity
import com.jalmetia.myme.v6.activities.onboarding.error.ErrorFragment

import io.reactivex.android.schedulers.AndroidSchedulers

class ErrorActivity : JalmetiaActivity() {
    private var tapsCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        replaceFragmentSafely(ErrorFragment(), containerId = R.id.fragment_error)

        initInvisibleButtonClickListener()
        listenToConnectionSuccess()
    }

    // Ten taps on the hidden button open the queue screen
    private fun initInvisibleButtonClickListener() {
        findViewById<View>(R.id.invisible_button).setOnClickListener {
            // The count is a plain field, so it starts again from zero when the activity is
            // recreated.
            tapsCount++
            if (tapsCount >= 10) {
                val intent = Intent(this@ErrorActivity, QueueActivity::class.java)
                startActivity(intent)
                // The count resets after launching, so opening the queue screen again takes
                // another ten taps.
                tapsCount = 0
            }
        }
    }

    private fun listenToConnectionSuccess() {
        // Only the first true value matters. filter drops false, take(1) completes after one
        // value, and finish runs on the main thread. The subscription is added to bag.
        HandshakeLogic.isConnectedRx()
                .filter { it }
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    finish()
                }.disposedBy(bag)
    }

    override fun onBackPressed() {
        // disabled
    }
}
