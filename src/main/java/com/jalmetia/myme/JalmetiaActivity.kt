/*
 * Base activity that tracks which instance of its subclasses is visible, publishes that as a
 * shared Rx stream, logs lifecycle steps and offers a guarded fragment replacement. onStart
 * records the instance in a weak reference and emits true. onStop emits false only if the stopping
 * instance is still the recorded one, so when a new activity starts before the old one stops, the
 * stream stays true. The companion's subject and reference are static and shared by every
 * subclass. Subclasses put their subscriptions into bag, which is cleared on create and on
 * destroy.
 */
package com.jalmetia.myme

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.syroza.getLogger
import com.jalmetia.myme.infrastructure.extensions.hideKeyboard
import com.jalmetia.myme.mymeLogger.MyMeLogger

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

abstract class JalmetiaActivity : AppCompatActivity() {

    companion object {
        /**
         * Replays the latest open flag to new subscribers, and has no value until the first
         * onStart.
         */
        private val _isCurrentActivityOpen: BehaviorSubject<Boolean> = BehaviorSubject.create()
        var currentOpenActivity: WeakReference<JalmetiaActivity>? = null
            private set

        @JvmStatic
        fun isActivityOpenRx(): Observable<Boolean> {
            return _isCurrentActivityOpen.distinctUntilChanged()
        }

        @JvmStatic
        val isAppInForegroundRx: Observable<Boolean> get() {
            return isActivityOpenRx()
                .debounce(100, TimeUnit.MILLISECONDS).distinctUntilChanged()
        }
    }

    protected val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLogger().verbose("onCreate ${javaClass.simpleName}")
        MyMeLogger.getInstance(this).crashlytics.addCrashlyticsInfo("last_created_screen", javaClass.simpleName)
        hideKeyboard()
        // Disposes anything already in the bag; clear, unlike dispose, leaves the bag usable for
        // later additions.
        bag.clear()
    }

    override fun onStart() {
        super.onStart()
        currentOpenActivity = WeakReference(this)
        _isCurrentActivityOpen.onNext(true)
        getLogger().verbose("onStart ${javaClass.simpleName}")
        MyMeLogger.getInstance(this).crashlytics.addCrashlyticsInfo("current_open_screen", javaClass.simpleName)
    }

    override fun onStop() {
        // Identity check: if another activity already ran onStart, it owns the reference and the
        // open state must not be set to false.
        if (currentOpenActivity?.get() == this) {
            currentOpenActivity = null
            _isCurrentActivityOpen.onNext(false)
        }
        super.onStop()
        getLogger().verbose("onStop ${javaClass.simpleName}")
        MyMeLogger.getInstance(this).crashlytics.addCrashlyticsInfo("current_open_screen", "<Nothing>")
    }

    override fun onDestroy() {
        // Disposes the subclass subscriptions before the activity goes away, so callbacks no
        // longer reach it.
        bag.clear()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        getLogger().verbose("onBackPressed ${javaClass.simpleName}")
    }

    override fun finish() {
        super.finish()
        getLogger().verbose("finish ${javaClass.simpleName}")
    }

    fun replaceFragmentSafely(
        fragment: Fragment,
        allowStateLoss: Boolean = true,
        containerId: Int,
        enterAnimation: Int = 0,
        exitAnimation: Int = 0,
        popEnterAnimation: Int = 0,
        popExitAnimation: Int = 0
    ) {
        getLogger().verbose("will replace fragment to be ${fragment.javaClass.simpleName}")
        // A fragment of the same class in the container, matched by simple name, counts as already
        // shown, so a new instance of that screen is not swapped in.
        if (fragmentAlreadyPresented(containerId, fragment))
            return
        val ft = supportFragmentManager
            .beginTransaction()
            .apply {
                setCustomAnimations(
                    enterAnimation,
                    exitAnimation,
                    popEnterAnimation,
                    popExitAnimation
                )
                // The simple class name is used as the tag, so findFragmentByTag can look the
                // fragment up by class.
                replace(containerId, fragment, fragment.javaClass.simpleName)
            }
        // After state is saved, a plain commit throws IllegalStateException. The transaction is
        // then committed with possible state loss if allowStateLoss is set, and is otherwise
        // dropped.
        if (!supportFragmentManager.isStateSaved) {
            ft.commit()
        } else if (allowStateLoss) {
            ft.commitAllowingStateLoss()
        }
    }

    private fun fragmentAlreadyPresented(containerId: Int, fragment: Fragment): Boolean {
        val fragmentInContainer = supportFragmentManager.findFragmentById(containerId)
        // An empty container gives null, which never equals a class name, so the result is false.
        return fragmentInContainer?.javaClass?.simpleName == fragment.javaClass.simpleName
    }
}
