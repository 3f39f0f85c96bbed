package com.jalmetia.myme.v6.activities.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Instances
import android.view.ViewGroup
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import com.jalmetia.myme.Seed.person
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.PhoneRunner
import standin.StartedServices
import java.util.Calendar

@RunWith(PhoneRunner::class)
class CalendarDayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices(app)

    /** The phone's calendar app: its instances of the day asked for (one timed and one all-day event). */
    class PhoneCalendar : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                val dayStart = uri.pathSegments[2].toLong()
                for ((title, allDay, from, to) in listOf(listOf("Standup", 0, 9, 10), listOf("Holiday", 1, 0, 24))) {
                    val row = mapOf(Instances.TITLE to title, Instances.ALL_DAY to allDay, Instances.DURATION to null,
                        Instances.DTSTART to dayStart + (from as Int) * 3_600_000L, Instances.DTEND to dayStart + (to as Int) * 3_600_000L)
                    addRow(projection!!.map { row[it] })
                }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun dayViewShowsTheDaysMeetingsBesideThePhoneCalendarsEvents() {
        Robolectric.setupContentProvider(PhoneCalendar::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -2); set(Calendar.HOUR_OF_DAY, 14) }.timeInMillis
        Seed.commit {
            person("a", "Ann Lee", day, 30)
            person("b", "Bob Ray", day + 24 * 3_600_000L, 30) // the next day: not shown
        }
        val calendar = Seed.open(CalenderActivity::class.java, CalenderActivity.createIntent(day, app))
        val meetings = calendar.findViewById<ViewGroup>(R.id.meetings_layout)
        Seed.until(services) { Seed.find(meetings, "Ann") != null }
        assertEquals(null, Seed.find(meetings, "Bob"))
        val labels = calendar.findViewById<ViewGroup>(R.id.labels_layout)
        assertTrue(Seed.find(labels, "Standup") != null)
        // an all-day event is shown only when it covers the whole day, in its own slot
        assertTrue(Seed.find(labels, "All Day - Holiday") != null)
    }
}
