/*
 * Backs a calendar day screen by holding the selected day as a local-midnight range plus a visible
 * start point, and publishing both through dateLiveData. Meetings in that range come from the
 * repository and are grouped per person. Within a person, a meeting joins the previous block when
 * it starts at most two hours after the previous meeting ended, and the blocks are ordered with
 * recognized ones first. Phone calendar events in the same range are read from the
 * CalendarContract Instances provider and turned into labels, with all-day events stacked as
 * half-hour slots from midnight. Both meetings and labels read the range stored by setDate, which
 * starts as 0 to 0. Click, delete and detach calls are forwarded to LiveData events or to the
 * repository.
 */
package com.jalmetia.myme.v6.activities.calendar

import android.Manifest
import android.app.Application
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syroza.logger
import com.jalmetia.logic_myme.extensions.toLiveData
import com.jalmetia.logic_myme.repository.interfaces.faces.MeetingInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.displayString
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.Utils
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class CalendarViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set once a non-None start point is stored, and it blocks later start points until setDate
     * clears it.
     */
    private var startPointWasCalculated = false

    val context: Application
        get() = getApplication()

    private var _date: DateData = DateData(0L, 0L, StartPoint.None)
    val date get() = _date

    private val _dateLiveData = MutableLiveData<DateData>()
    val dateLiveData: LiveData<DateData> = _dateLiveData

    private fun calcMergedMeetings(meetings: List<MeetingInterface>): List<MeetingData> {
        val mergedMeetings = mutableListOf<MeetingData>()

        // group the meetings by person ID
        val meetingsByPeople: MutableMap<String?, MutableList<MeetingInterface>> = mutableMapOf()
        for (meeting in meetings) {
            val personID: String? = meeting.personId
            // A null personId is a key like any other, so meetings without a person are merged
            // among themselves.
            val theMeetingList: MutableList<MeetingInterface> = meetingsByPeople.getOrPut(personID) {
                mutableListOf()
            }
            theMeetingList.add(meeting)
        }

        // convert each meeting to a MeetingData, and merge the meetings that are close to each other
        for (meetingsOfSamePerson1 in meetingsByPeople) {
            val meetingsToMerge: MutableList<MeetingData> = mutableListOf()
            // Timestamps and durations are multiplied by 1000 so they can be compared in
            // milliseconds with lastEndTime and the date range.
            val meetingsOfSamePerson = meetingsOfSamePerson1.value.sortedBy { it.timestamp * 1000 }
            // Because lastEndTime starts at 0 and there is an isNotEmpty check, the first meeting
            // of each person always opens a new block.
            var lastEndTime = 0L

            meetingsOfSamePerson.forEach {
                val meetingStartTime = it.timestamp * 1000

                // 2 * 60 * 60 * 1000 = 7,200,000 ms, measured from the previous meeting's end
                // rather than the block's end; e.g. 10:00–10:30 then 12:15–12:45 merge into one
                // block, but a third meeting at 14:50 opens a new one.
                val areMeetingsClose = meetingStartTime - lastEndTime <= 2 * 60 * 60 * 1000
                if (areMeetingsClose && meetingsToMerge.isNotEmpty()) {
                    meetingsToMerge.last().let { mergedFromMeeting ->
                        mergedFromMeeting.facesIds.add(it.id)
                        // The block's end only grows, so a short meeting inside a longer one
                        // leaves endTime unchanged.
                        if ((it.timestamp + it.duration) * 1000 > mergedFromMeeting.endTime) {
                            mergedFromMeeting.endTime = (it.timestamp + it.duration) * 1000
                        }
                        if (!mergedFromMeeting.isRecognized && it.person.isRecognized) {
                            logger.error("?!?!?!")
                        }
                    }
                } else {
                    val meetingToAddTo = MeetingData(
                            it.personId,
                            it.person.profileImage,
                            it.imageId,
                            mutableListOf(it.id),
                            it.person.displayName,
                            it.timestamp * 1000,
                            (it.timestamp + it.duration) * 1000,
                            it.person.isRecognized,
                            it.location?.displayString,
                            it.smiled
                    )
                    meetingsToMerge.add(meetingToAddTo)
                }
                lastEndTime = (it.timestamp + it.duration) * 1000
            }

            mergedMeetings.addAll(meetingsToMerge)
        }

        if (mergedMeetings.isEmpty()) {
            logger.warning("no meetings to show for date! (date: $date)")
        }

        return sortMeetings(mergedMeetings)
    }

    private fun sortMeetings(mergedMeetings: List<MeetingData>): List<MeetingData> {
        // Recognized blocks come first, then unrecognized ones, each group ordered by start time;
        // sortedBy is stable, so blocks with equal starts keep their merge order.
        val recognizedMeetings: List<MeetingData> = mergedMeetings.filter { it.isRecognized }
        val unRecognizedMeetings: List<MeetingData> = mergedMeetings.filter { !it.isRecognized }
        val sortedRecognizedMeetings = recognizedMeetings.sortedBy { it.startTime }
        val sortedUnRecognizedMeetings = unRecognizedMeetings.sortedBy { it.startTime }

        val finalOrderedList = mutableListOf<MeetingData>()
        finalOrderedList.addAll(sortedRecognizedMeetings)
        finalOrderedList.addAll(sortedUnRecognizedMeetings)

        return finalOrderedList
    }

    /**
     * Each read builds a new Rx chain and LiveData for the range stored at that moment, and the
     * merging runs on the computation scheduler.
     */
    val meetings: LiveData<List<MeetingData>>
        get() {
            return repo.meetings.allMeetingsInTimeFrameRx(date.startTime, date.endTime)
                    .observeOn(Schedulers.computation())
                    .map { calcMergedMeetings(it) }
                    .toLiveData
        }

    /**
     * Recomputed on every read; it queries the content provider on the calling thread.
     */
    val labels: List<CalendarLabel>
        get() = getAllEventsOfDate().map { phoneEvent ->
            CalendarLabel(phoneEvent.title, phoneEvent.startTime, phoneEvent.endTime, CalendarLabelType.EVENT)
        }

    /**
     * Turns any instant into that local day's midnight-to-midnight range; e.g. 14:30 gives 00:00
     * that day to 00:00 the next, because setting HOUR_OF_DAY to 24 rolls over.
     */
    fun setDate(newTime: Long, forceRestartPoint: Boolean) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = newTime
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startTime = calendar.timeInMillis
        calendar.set(Calendar.HOUR_OF_DAY, 24)
        val endTime = calendar.timeInMillis

        var selectedVisibleStartPoint: StartPoint = StartPoint.None
        // Cleared first so that updateDateData accepts the start point chosen below.
        startPointWasCalculated = false
        // A forced restart uses the given instant, today uses the current time, and any other day
        // gets None and waits for setVisibleStartPoint.
        selectedVisibleStartPoint = if (forceRestartPoint) {
            StartPoint.TimeInDay(newTime)
        } else if (Utils.timeIsToday(startTime)) {
            StartPoint.TimeInDay(System.currentTimeMillis())
        } else {
            StartPoint.None
        }

        updateDateData(startTime, endTime, selectedVisibleStartPoint)
    }

    /**
     * The first non-None value after setDate wins, and later calls are ignored.
     */
    fun setVisibleStartPoint(visibleStartPoint: StartPoint) {
        if (!startPointWasCalculated) {
            updateDateData(visibleStartPoint = visibleStartPoint)
        }
    }

    /**
     * The defaults keep the stored fields, so callers change only what they pass.
     */
    private fun updateDateData(startTime: Long = date.startTime, endTime: Long = date.endTime, visibleStartPoint: StartPoint = date.visibleStartPoint) {
        var correctStartPoint = visibleStartPoint
        if (startPointWasCalculated) {
            correctStartPoint = date.visibleStartPoint
        }
        else if (visibleStartPoint != StartPoint.None) {
            startPointWasCalculated = true
        }

        // postValue may be called from any thread; observers get the value later on the main
        // thread, and only the last of several quick posts.
        _date = _date.copy(startTime, endTime, correctStartPoint)
        _dateLiveData.postValue(_date)
    }

    /**
     * Navigation requests that carry the clicked person id, split by whether the person is known.
     */
    val onRequestForPersonScreen = MutableLiveData<String>()
    val onRequestForUnknownPersonScreen = MutableLiveData<String>()

    fun onMeetingClicked(personId: String, isKnownPerson: Boolean) {
        if (isKnownPerson) {
            onRequestForPersonScreen.postValue(personId)
        } else {
            onRequestForUnknownPersonScreen.postValue(personId)
        }
    }

    /**
     * Ids not found in repo.faces are skipped, and the completion callback does nothing.
     */
    fun deleteMeeting(facesIds: List<String>) {
        // Every face id in the block is passed to the repository.
        facesIds.forEach { repo.faces[it]?.delete{} }
    }

    /**
     * Uses the same lookup as deleteMeeting, but detaches each face from its person instead of
     * deleting it.
     */
    fun detachMeetingFromPerson(facesIds: List<String>) {
        facesIds.forEach { repo.faces[it]?.detachPerson {} }
    }

    /**
     * Returns hours as a fraction truncated to whole minutes; e.g. 95 min 40 s gives 1 + 35/60 =
     * 1.5833.
     */
    fun getDiffTimeStamps(StartTimeMS: Long, EndTimeMS: Long): Float {
        val diffMS = EndTimeMS - StartTimeMS

        val hours = TimeUnit.MILLISECONDS.toHours(diffMS)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diffMS) - hours * 60

        return hours.toFloat() + minutes.toFloat() / 60
    }

    /**
     * Compares calendar fields in the default time zone, so instants on either side of local
     * midnight count as different days.
     */
    internal fun onSameDay(time1: Long, time2: Long): Boolean {
        val cal1: Calendar = Calendar.getInstance()
        val cal2: Calendar = Calendar.getInstance()
        cal1.timeInMillis = time1
        cal2.timeInMillis = time2
        return (cal1[Calendar.DAY_OF_MONTH] == cal2[Calendar.DAY_OF_MONTH]
                && cal1[Calendar.MONTH] == cal2[Calendar.MONTH]
                && cal1[Calendar.YEAR] == cal2[Calendar.YEAR])
    }

    /**
     * True when the span crosses a local day boundary and ends on the same day as time.
     */
    internal fun isMeetingStartedYesterdayAndEndToday(startTime: Long, endTime: Long, time: Long): Boolean {
        return ((!onSameDay(startTime, endTime)) && onSameDay(endTime, time))
    }

    /**
     * Returns an empty list when READ_CALENDAR is not granted, or when the query yields no cursor
     * or no rows.
     */
    private fun getAllEventsOfDate(): ArrayList<PhoneCalendarEvent> {
        val calendarEvents = ArrayList<PhoneCalendarEvent>()

        if (isCalendarPermissionGranted()) {
            var cur: Cursor
            val cr: ContentResolver
            val eventsProjection = arrayOf(
                    CalendarContract.Instances.DURATION,
                    CalendarContract.Instances.ALL_DAY,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.DTSTART,
                    CalendarContract.Instances.DTEND
            )

            // Instances range in the calendar. Allows repeating events in the range.
            val startTime: Long = date.startTime
            val endTime: Long = date.endTime


            cr = context.contentResolver
            // The range segments in the URI limit rows to instances in that range; this selection
            // then keeps rows fully inside it, recurring rows, or all-day rows.
            var selection: String? = "((dtstart >= ?) AND (dtend <= ?)) OR (rrule is not null ) OR (allDay = ?)"
            var selectionArgs: Array<String> = arrayOf(startTime.toString(), endTime.toString(), "1")

            // Get the cursor
            val uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon()
            android.content.ContentUris.appendId(uriBuilder, startTime)
            android.content.ContentUris.appendId(uriBuilder, endTime)
            cur = cr.query(uriBuilder.build(),
                    eventsProjection,
                    selection,
                    selectionArgs,
                    null
            ) ?: return calendarEvents

            if (!cur.moveToFirst()) {
                cur.close()
                return calendarEvents
            }

            // Marks where the next all-day slot goes; it starts at local midnight and advances 30
            // minutes for each added all-day event.
            var lastEndTime = startTime
            do {
                val title = cur.getString(cur.getColumnIndex(CalendarContract.Instances.TITLE)) ?: ""

                if (isEventAllDay(cur)) {
                    // E.g. two all-day events for today become slots from 00:00 to 00:30 and from
                    // 00:30 to 01:00.
                    val allDayEndTime = lastEndTime + 30 * 60 * 1000
                    val calendarEvent = PhoneCalendarEvent("All Day - $title", lastEndTime, allDayEndTime, true)

                    // The prefixed title makes isEventInList treat all-day events with the same
                    // title as duplicates, whatever their times.
                    if (isAllDayToday(cur) && !isEventInList(calendarEvent, calendarEvents)) {
                        calendarEvents.add(calendarEvent)
                        // Advances only when an event is added, so skipped rows leave no gap
                        // between slots.
                        lastEndTime = allDayEndTime
                    }

                } else {
                    val eventStart = cur.getLong(cur.getColumnIndex(CalendarContract.Instances.DTSTART))
                    var eventEnd = cur.getLong(cur.getColumnIndex(CalendarContract.Instances.DTEND))
                    // When the end is before the start, the end is rebuilt from the DURATION
                    // column via DateAndTimeParser.
                    if (eventEnd < eventStart) {
                        val duration = DateAndTimeParser.rfc2445ToMilliseconds(cur.getString(cur.getColumnIndex(CalendarContract.Instances.DURATION)))
                        if (duration == 0L)
                            // In a do-while, continue jumps to cur.moveToNext(), so the row is
                            // skipped without ending the loop.
                            continue
                        eventEnd = eventStart + duration
                    }

                    val calendarEvent = PhoneCalendarEvent(title, eventStart, eventEnd, false)
                    // A timed event counts as a duplicate only when its title, start and end are
                    // all equal.
                    if (!isEventInList(calendarEvent, calendarEvents)) {
                        calendarEvents.add(calendarEvent)
                    }
                }
            } while (cur.moveToNext())

            cur.close()
        }
        return calendarEvents
    }

    /**
     * Start and end are shifted by the zone's offset at each instant. The event must then cover the
     * whole selected day.
     */
    private fun isAllDayToday(cursor: Cursor): Boolean {
        val tz: TimeZone = GregorianCalendar().timeZone
        val alldayStartUtc = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.DTSTART))
        val alldayEndUtc = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.DTEND))
        // Subtracting the offset maps a UTC midnight to local midnight; e.g. at UTC+2 the offset
        // is 7,200,000 ms, so 00:00 UTC becomes 22:00 UTC the day before, which is 00:00 local.
        val tzOffset = tz.getOffset(alldayStartUtc)
        val alldayEventstartTime = alldayStartUtc - tzOffset
        val alldayEndTime = alldayEndUtc - tz.getOffset(alldayEndUtc)

        // A one-day event gives a start equal to date.startTime and an end equal to date.endTime,
        // so it passes.
        return (alldayEventstartTime <= date.startTime) && (alldayEndTime >= date.endTime)
    }

    /**
     * Scans the list linearly; an all-day candidate matches on title alone, and any other
     * candidate on title, start and end.
     */
    private fun isEventInList(calendarEvent: PhoneCalendarEvent, calendarEvents: ArrayList<PhoneCalendarEvent>): Boolean {
        for (event in calendarEvents.listIterator()) {
            if ((calendarEvent.isAllDay && calendarEvent.title == event.title) ||
                    (calendarEvent.title == event.title &&
                            calendarEvent.startTime == event.startTime &&
                            calendarEvent.endTime == event.endTime)) {
                return true
            }
        }
        return false
    }

    private fun isEventAllDay(cursor: Cursor): Boolean {
        return cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY)) == 1
    }

    private fun isCalendarPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
    }
}
