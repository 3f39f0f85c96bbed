/*
 * Converts a person's stored meetings into PersonMeetingData for display. It does this either as
 * LiveData that recomputes on each contact emission or as a one-off list. Both paths go through
 * buildMeetingData, which scales the meeting timestamp by 1000 and resolves each companion id into
 * a ContactDescriptionData. The two MutableLiveData fields carry tap events, and nothing in this
 * class posts to them.
 */
package com.jalmetia.myme.v6.activities.personView.personMeetings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.PersonMeetingData
import com.jalmetia.logic_myme.repository.getTimestampToDate
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.MeetingInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.getDisplayString

import java.util.ArrayList

class PersonMeetingsViewModel : ViewModel() {

    val onImageWasTapped: MutableLiveData<String> = MutableLiveData()
    val onDateWasTapped: MutableLiveData<Long> = MutableLiveData()

    fun getMeetingsForPersonAsLiveData(personId: String): LiveData<List<PersonMeetingData>> {
        // A null contact maps to an empty list, so observers never receive null from this mapping.
        return Transformations.map(repo.people.getContactAsLiveData(personId)) { showingPersonInterface ->
            if (showingPersonInterface != null) {
                val allMeetings = showingPersonInterface.meetings
                // 10 is only the initial capacity, and the list grows for more meetings.
                val allMeetingsData = ArrayList<PersonMeetingData>(10)

                allMeetings.forEach {
                    allMeetingsData.add(buildMeetingData(it))
                }

                allMeetingsData
            } else {
                return@map emptyList<PersonMeetingData>()
            }
        }
    }
    fun getMeetings(personId: String): List<PersonMeetingData> {
            // This path has no null branch and reads the contact with a direct repo.people.get
            // call, once per call.
            return repo.people.get(personId).meetings.let {
                val allMeetingsData = ArrayList<PersonMeetingData>(10)
                it.forEach {
                    allMeetingsData.add(buildMeetingData(it))
                }
                allMeetingsData
            }
    }

    /**
     * The timestamp is multiplied by 1000 for both the formatted date and the raw time, so 90
     * becomes 90000. Every companion costs one repository lookup per meeting.
     */
    private fun buildMeetingData(meetingInterface: MeetingInterface): PersonMeetingData {
        return PersonMeetingData(
            meetingInterface.location?.getDisplayString(),
            meetingInterface.timestamp.times(1000L).getTimestampToDate(),
            meetingInterface.timestamp.times(1000L),
            meetingInterface.togetherWith.keys.map {
                val togetherWithPerson = repo.people.get(it)
                ContactDescriptionData(
                    togetherWithPerson.profileImage,
                    togetherWithPerson.displayName,
                    togetherWithPerson.id,
                    togetherWithPerson.timestampLastSeen
                )
            }.toList(),
            meetingInterface.duration,
            meetingInterface.smiled
        )
    }
}
