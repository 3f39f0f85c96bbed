/*
 * Runs registration, verification and backup as successive fragments inside one activity, starting
 * at verification when the launch intent's flag asks for it. The step presenters report success by
 * pushing true into the companion's shared subjects. The activity subscribes on creation, swaps to
 * the next fragment on the main thread, and finishes after backup. Back presses are ignored while
 * a step is shown.
 */
package com.jalmetia.myme.v6.activities.ongoingEvents

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.ongoingEvents.ongoingBackup.OngoingBackupFragment
import com.jalmetia.myme.v6.activities.ongoingEvents.ongoingRegistration.OnGoingRegistrationFragment
import com.jalmetia.myme.v6.activities.ongoingEvents.ongoingVerification.OnGoingVerificationFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

class RegistrationVerificationActivity : JalmetiaActivity() {

    companion object {
        /**
         * Kept in the companion so presenters can reach them without a reference to the activity;
         * a PublishSubject replays nothing, so a value sent while no activity is subscribed is
         * lost.
         */
        internal val registrationSucceeded = PublishSubject.create<Boolean>()
        internal val verificationSucceeded = PublishSubject.create<Boolean>()
        internal val backupDone = PublishSubject.create<Boolean>()

        fun createIntent(verification: Boolean, context: Context): Intent {
            val intent = Intent(context, RegistrationVerificationActivity::class.java)
            intent.putExtra("verification", verification)
            return intent
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ongoing)


        val extras = intent.extras
        // Skipped on recreation so the restored fragment is not replaced by the first step again.
        if (savedInstanceState == null) {
            if (extras != null && extras.getBoolean("verification", false)) {
                openVerificationFragment()
            } else {
                openRegistrationFragment()
            }
        }

        // Runs on every creation, recreation included, because the subjects hold no earlier events
        // for a new subscriber.
        initSwitchFragmentSuccessEvents()
    }



    private fun initSwitchFragmentSuccessEvents() {
        // A false value is dropped, and observeOn puts the fragment swap on the main thread
        // whatever thread emitted.
        registrationSucceeded.filter { it == true }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { openVerificationFragment() }
                .subscribe().disposedBy(bag)

        verificationSucceeded.filter { it == true }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { openBackupFragment() }
                .subscribe().disposedBy(bag)

        backupDone.filter { it == true }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { finish() }
                .subscribe().disposedBy(bag)
    }

    private fun openRegistrationFragment() {
        replaceFragmentSafely(OnGoingRegistrationFragment(), false, R.id.root)
    }

    private fun openVerificationFragment() {
        replaceFragmentSafely(OnGoingVerificationFragment(), false, R.id.root)
    }

    private fun openBackupFragment() {
        replaceFragmentSafely(OngoingBackupFragment(), false, R.id.root)
    }

    override fun onBackPressed() {
        //intentionally empty, disable back button
    }
}
