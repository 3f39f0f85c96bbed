/*
 * Builds the list of people whose notifications are turned off automatically because they exceed
 * meeting limits. The Factory supplies the Auto limits, since the view model has no no-argument
 * constructor. getContactsWithoutNotificationLiveData maps per-person meeting sums from the
 * repository into display records, and it recomputes on every emission of the source.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.auto

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syroza.logger
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.extensions.toLiveData
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.v6.activities.disabledNotification.DisabledNotificationType

class AutoDisabledNotificationViewModel(private val maxNumbers: DisabledNotificationType.Auto) : ViewModel() {
    class Factory(private val maxNumbers: DisabledNotificationType.Auto) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(AutoDisabledNotificationViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return AutoDisabledNotificationViewModel(maxNumbers) as T
            } else {
                throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, I only know how to create 'AutoDisabledNotificationViewModel'!")
            }
        }
    }

    // people whose meetings exceed the global or the daily limit
    fun getContactsWithoutNotificationLiveData(): LiveData<List<ContactDescriptionData>> =
            Transformations.map(repo.meetings.allMeetingsSumForPeople().toLiveData) {
                        logger.debug("map is $it")
                        // A person qualifies if either limit is set and strictly exceeded, and a
                        // null limit never matches. For example, with a global limit of 10 and no
                        // daily limit, a sum of 11 passes and a sum of 10 does not.
                        val filteredPeople = it.filter {
                            (maxNumbers.maxMeetingsInGlobal?.let { max -> it.value.sumMeetings > max } ?: false)|| (maxNumbers.maxMeetingsInDay?.let { max -> it.value.sumMeetingsToday > max} ?: false)
                        }
                        filteredPeople.keys.map {
                            // Each remaining key is looked up in the people repository, with one
                            // call per person on every emission.
                            val personInfo = repo.people.get(it)
                            ContactDescriptionData(imageId = personInfo.profileImage, displayName = personInfo.displayName, personId = personInfo.id, timeStampLastSeen = personInfo.timestampLastSeen)
                        }
                    }
}
