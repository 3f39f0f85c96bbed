/*
 * Checks that the toLiveData extension passes an Observable's values on only while the LiveData
 * has an observer, and drops its subscription once the last observer is removed. The main looper
 * is idled after each step so posted values arrive before the next one.
 */
package com.jalmetia.logic_myme.extensions

import android.os.Looper
import androidx.lifecycle.Observer
import io.reactivex.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class RxExtensionsTest {

    @Test
    fun liveDataFollowsTheObservableWhileObserved() {
        val source = BehaviorSubject.createDefault("first")
        val liveData = source.toLiveData
        val seen = mutableListOf<String>()
        val observer = Observer<String> { seen.add(it) }

        liveData.observeForever(observer)
        shadowOf(Looper.getMainLooper()).idle()
        source.onNext("second")
        shadowOf(Looper.getMainLooper()).idle()
        liveData.removeObserver(observer)
        // Sent after the observer was removed, so it must not reach seen.
        source.onNext("unseen")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("first", "second"), seen)
        assertEquals(false, source.hasObservers())
    }
}
