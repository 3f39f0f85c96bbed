/*
 * Checks which reminder ReminderRepository gives as the active one for a person as reminders are
 * added, completed and reopened. The repository's writes are not awaited, so every read is
 * repeated through eventually until the expected value shows. Each read runs
 * getLatestActiveReminderMaybe on the io scheduler and blocks on the result.
 */
package com.jalmetia.lib_reminders

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class ReminderRepositoryTest {
    /**
     * Reads every 20 ms until the until check accepts the value or ten seconds pass. It returns
     * the last value even if it never matched, and leaves the assert to fail.
     */
    private fun <T> eventually(read: () -> T, until: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)
        var value = read()
        while (!until(value) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            value = read()
        }
        return value
    }

    @Test
    fun activeReminderIsTheOpenOneUntilCompleted() {
        val repository = ReminderRepository(RuntimeEnvironment.getApplication())
        repository.addReminder("person-1", "call back")
        // A reminder for another person must never be returned for person-1.
        repository.addReminder("person-2", "other")

        val active = eventually({ repository.getLatestActiveReminderMaybe("person-1").subscribeOn(Schedulers.io()).blockingGet() }, { it != null })
        assertEquals("call back", active!!.reminderText)

        repository.setCompleted(active.id)
        // Once completed, the reminder no longer counts, so the Maybe is empty and blockingGet
        // gives null.
        assertNull(eventually({ repository.getLatestActiveReminderMaybe("person-1").subscribeOn(Schedulers.io()).blockingGet() }, { it == null }))

        repository.setUnCompleted(active.id)
        // Reopening brings back the same reminder, compared by id.
        assertEquals(active.id, eventually({ repository.getLatestActiveReminderMaybe("person-1").subscribeOn(Schedulers.io()).blockingGet() }, { it != null })!!.id)

        // of several open reminders, the one added last is the active one
        repository.addReminder("person-1", "send the photos")
        val latest = eventually({ repository.getLatestActiveReminderMaybe("person-1").subscribeOn(Schedulers.io()).blockingGet() }, { it?.reminderText == "send the photos" })
        assertEquals("send the photos", latest!!.reminderText)
    }
}
