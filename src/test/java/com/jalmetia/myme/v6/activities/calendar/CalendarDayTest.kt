/*
 * Checks the calendar's day view. It shows the meetings seeded for a day beside the phone
 * calendar's events, and its date picker either moves to another day or, on cancel, keeps the
 * current one. PhoneCalendar is registered under the com.android.calendar authority. It answers
 * every instance query with a timed Standup from 09:00 to 10:00 and an all-day Holiday, both
 * placed from the range start in the query URI. Two people are seeded a day apart at 14:00, and
 * pick drives the picker by hit-testing a MonthView for the day's cell.
 */
package com.jalmetia.myme.v6.activities.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.app.DialogFragment
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract.Instances
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import com.wdullaer.materialdatetimepicker.date.MonthView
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
                // Instances URIs run instances/when/<begin>/<end>, so segment 2 is the range start
                // in ms.
                val dayStart = uri.pathSegments[2].toLong()
                // Each entry is title, all-day flag, start hour and end hour. Holiday runs from
                // hour 0 to 24, the whole day.
                for ((title, allDay, from, to) in listOf(listOf("Standup", 0, 9, 10), listOf("Holiday", 1, 0, 24))) {
                    val row = mapOf(Instances.TITLE to title, Instances.ALL_DAY to allDay, Instances.DURATION to null,
                        Instances.DTSTART to dayStart + (from as Int) * 3_600_000L, Instances.DTEND to dayStart + (to as Int) * 3_600_000L)
                    // Values follow the caller's column order; columns missing from the map get
                    // null.
                    addRow(projection!!.map { row[it] })
                }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Taps the date subtitle, then [time]'s day in the picker that opens, then [button]. */
    private fun pick(calendar: CalenderActivity, time: Long, button: Int) {
        calendar.findViewById<View>(R.id.subtitle_activity).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picker is a platform DialogFragment tagged Datepickerdialog; the calendar sits in
        // its window's decor view.
        val picker = (calendar.fragmentManager.findFragmentByTag("Datepickerdialog") as DialogFragment).dialog!!.window!!.decorView
        // Laid out at full screen so every MonthView has a size to hit-test.
        Seed.layout(picker)
        val day = Calendar.getInstance().apply { timeInMillis = time }
        // The picker may hold several month pages; the shown one for the target month is chosen.
        val month = Seed.views(picker).filterIsInstance<MonthView>().first { it.isShown && it.month == day.get(Calendar.MONTH) }
        // Scans the month row by row in 4 px steps for the first point that maps to the target day
        // of month.
        val (x, y) = (0 until month.height step 4).flatMap { y -> (0 until month.width step 4).map { x -> x to y } }
            .first { (x, y) -> month.getDayFromLocation(x.toFloat(), y.toFloat()) == day.get(Calendar.DAY_OF_MONTH) }
        // Only an ACTION_UP is sent at that point; the test relies on it selecting the day.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
        picker.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dayViewShowsTheDaysMeetingsBesideThePhoneCalendarsEventsAndThePickerChangesTheDay() {
        Robolectric.setupContentProvider(PhoneCalendar::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // the next day, picked below, lies in the same month
        val day = Calendar.getInstance().apply {
            // On 2 March this is 27 February, so the next day, 28 February, is in the same month;
            // going back 2 days would give 28 February and then 1 March. Hour 14 keeps a 30-minute
            // meeting inside the day.
            add(Calendar.DAY_OF_MONTH, if (get(Calendar.DAY_OF_MONTH) == 2) -3 else -2); set(Calendar.HOUR_OF_DAY, 14)
        }.timeInMillis
        Seed.commit {
            person("a", "Ann Lee", day, 30)
            person("b", "Bob Ray", day + 24 * 3_600_000L, 30) // the next day: not shown
        }
        val calendar = Seed.open(CalenderActivity::class.java, CalenderActivity.createIntent(day, app))
        val meetings = calendar.findViewById<ViewGroup>(R.id.meetings_layout)
        Seed.until(services) { Seed.find(meetings, "Ann") != null }
        // Bob's meeting is on the next day, so it must not appear yet.
        assertEquals(null, Seed.find(meetings, "Bob"))
        val labels = calendar.findViewById<ViewGroup>(R.id.labels_layout)
        // The timed event from PhoneCalendar is shown as a label.
        assertTrue(Seed.find(labels, "Standup") != null)
        // an all-day event is shown only when it covers the whole day, in its own slot
        assertTrue(Seed.find(labels, "All Day - Holiday") != null)
        // the date subtitle opens the picker on the day shown: picking the next day shows its meetings
        pick(calendar, day + 24 * 3_600_000L, R.id.mdtp_ok)
        Seed.until(services) { Seed.find(calendar.findViewById(R.id.meetings_layout), "Bob") != null }
        assertEquals(null, Seed.find(calendar.findViewById(R.id.meetings_layout), "Ann"))
        // cancelling after tapping another day leaves the day as it was
        val subtitle = calendar.findViewById<TextView>(R.id.subtitle_activity).text.toString()
        pick(calendar, day, R.id.mdtp_cancel)
        assertEquals(subtitle, calendar.findViewById<TextView>(R.id.subtitle_activity).text.toString())
        assertTrue(Seed.find(calendar.findViewById(R.id.meetings_layout), "Bob") != null)
    }
}
