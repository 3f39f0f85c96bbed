/*
 * Reads the same face stream as meeting records: one by id, a list for a time window, a live list
 * for that window, and per-person meeting counts. Both windowed reads share a single overlap
 * query. The live version reruns the query once at subscription and again after each
 * finishedCalculating signal.
 */
package com.jalmetia.logic_myme.repository.segments.faces

import com.jalmetia.db.query.NewApiQueryBuilder
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.RepositorySegment
import com.jalmetia.logic_myme.repository.isTimeToday
import com.jalmetia.logic_myme.repository.interfaces.faces.MeetingInterface
import com.jalmetia.logic_myme.repository.models.faces.wrapAsMeeting
import com.jalmetia.syncDocs.faces.MyMeFace

import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RepositoryMeetings : RepositorySegment<MeetingInterface> {
    fun allMeetingsSumForPeople() : Observable<Map<String, MeetingsSum>> {
        val subject = ReplaySubject.create<Map<String, MeetingsSum>>()
        // Counting runs on a background coroutine; the returned subject emits one map, then
        // completes, and replays both to a subscriber that comes after.
        GlobalScope.launch {
            // Keyed by personId; a person's first meeting starts from zero counts.
            val map = mutableMapOf<String, MeetingsSum>()
            db.faces.faceStream.queryBuilder()
                    .returnAsList()
                    .map { it.wrapAsMeeting() }
                    .forEach { meeting ->
                        val sum = map[meeting.personId] ?: MeetingsSum(0, 0)
                        // A meeting counts as today if isTimeToday accepts either its scaled start
                        // or its scaled end. For example, two meetings for one person, with only
                        // one of them today, end as MeetingsSum(2, 1).
                        val isMeetingToday = (meeting.timestamp * 1000L).isTimeToday()
                                || ((meeting.timestamp + meeting.duration) * 1000L).isTimeToday()
                        map[meeting.personId] = MeetingsSum(sum.sumMeetings + 1, sum.sumMeetingsToday + if (isMeetingToday) 1 else 0);
                    }

            // The map is emitted only after the whole loop, so subscribers never see partial
            // counts.
            subject.onNext(map)
            subject.onComplete()
        }
        return subject
    }

    data class MeetingsSum(val sumMeetings: Int, val sumMeetingsToday: Int)

    override fun get(id: String): MeetingInterface? {
        return db.faces.faceStream.get(id)?.wrapAsMeeting()
    }

    fun allMeetingsInTimeFrame(start: Long, end: Long): List<MeetingInterface> {
        return queryFacesInTimeFrame(start, end).returnAsList.map { it.wrapAsMeeting() }.toList()
    }

    fun allMeetingsInTimeFrameRx(start: Long, end: Long): Observable<out List<MeetingInterface>> {
        // startWith(Unit) runs the query at once. switchMap drops the previous query's stream
        // whenever a new signal arrives.
        return db.computedData.finishedCalculating.startWith(Unit).switchMap {
            queryFacesInTimeFrame(start, end).returnAsObservableOfList
        }.map {
            it.map {
                it.wrapAsMeeting()
            }
        }
    }

    // Meetings overlapping [start, end]: began no later than end and ended no earlier than start
    private fun queryFacesInTimeFrame(start: Long, end: Long): NewApiQueryBuilder<MyMeFace> {
        return db.faces.faceStream.query.apply {
            // Uses the same overlap rule as the face query, read through the meeting wrapper.
            whereLong({ it.wrapAsMeeting().timestamp * 1000 },
                    { isSmallerThanOrEqualTo(end) })
            whereLong({ it.wrapAsMeeting().run { (timestamp + duration) * 1000 } },
                    { isEqualToOrBiggerThen(start) })
        }
    }
}
