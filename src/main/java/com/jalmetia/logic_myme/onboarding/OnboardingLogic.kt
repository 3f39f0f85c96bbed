/*
 * Tracks whether onboarding is finished, both in default shared preferences and as a stream that
 * callers can observe, and stores the user's phone number and name. init must run first: it sets
 * the lateinit sp and seeds the subject from the stored flag, so new subscribers get the current
 * value. Each setter pushes to the subject, then writes preferences asynchronously through apply.
 */
package com.jalmetia.logic_myme.onboarding

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class OnboardingLogic {
    companion object{
        lateinit var sp: SharedPreferences
        private val _onboardingFinishedState = BehaviorSubject.create<Boolean>()

        /**
         * distinctUntilChanged drops repeats, so calling setOnboardingPassed twice emits true only
         * once.
         */
        val onboardingFinishedState: Observable<Boolean> = _onboardingFinishedState.distinctUntilChanged()


        @JvmStatic
        fun init(context: Context){
            sp = PreferenceManager.getDefaultSharedPreferences(context)
            _onboardingFinishedState.onNext(isOnboardingPassed())
        }

        @JvmStatic
        fun isOnboardingPassed(): Boolean = sp.getBoolean("passed_on_boarding_flow", false)

        fun setOnboardingPassed(){
            _onboardingFinishedState.onNext(true)
            sp.edit().putBoolean("passed_on_boarding_flow", true)
                    .apply()
        }

        fun setOnboardingNotPassed(){
            _onboardingFinishedState.onNext(false)
            // Removing the key instead of writing false makes isOnboardingPassed fall back to its
            // default of false.
            sp.edit().remove("passed_on_boarding_flow")
                    .apply()
        }

        fun isUserEnabledAnalytics(): Boolean =
                sp.getBoolean("enabled_analytics",true)

        fun getUserPhoneNumber(): String? = sp.getString("registration", null)

        fun setUserPhoneNumber(phoneNumber:String){
            sp.edit().putString("registration", phoneNumber).apply()
        }

        fun setUserName(name: String) {
            sp.edit().putString("name", name).apply()

        }


    }
}
