/*
 * Backs a screen about one person, chosen by personId, by reading that person from the repository
 * and exposing results through LiveData. The person property builds a fresh PersonData snapshot on
 * each read, pulling group tags, the first meeting and that meeting's companions along the way.
 * Image actions change the stored person and then post the person's id to refresh, so observers
 * know to read again. Similar-people lookups fill mergeSuggestions, and handling a merge drops the
 * head of that list and posts a refresh. The Factory lets a ViewModelProvider build the model with
 * its personId.
 */
package com.jalmetia.myme.v6.activities.personView.personAppearances

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.IntentData
import com.jalmetia.logic_myme.db.dataClasses.PersonMeetingData
import com.jalmetia.logic_myme.db.dataClasses.PersonSummaryData
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.getTimestampToDate
import com.jalmetia.logic_myme.repository.interfaces.faces.MeetingInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.getDisplayString
import com.jalmetia.logic_myme.suggestions.MergeActions
import com.jalmetia.logic_myme.suggestions.MergePersonData
import com.jalmetia.logic_myme.suggestions.SuggestionsLogic
import com.jalmetia.myme.v6.activities.namePicker.NamePickerActivity
import com.jalmetia.myme.v6.activities.personView.PersonData
import com.jalmetia.myme.v6.activities.personView.PersonTagData
import io.reactivex.disposables.CompositeDisposable

class PersonAppearancesViewModel(app: Application, val personId: String) : AndroidViewModel(app) {
    /**
     * The observer is expected to start the carried intent with its request code.
     */
    internal val onNewActivityIsNeeded = MutableLiveData<IntentData>()
    /**
     * Nothing is cached: each read queries repo.people and repo.groups again.
     */
    val person: PersonData
        get() = buildPersonData(getPersonFromDb())
    val mergeSuggestions = MutableLiveData<List<PersonSummaryData>>()
    val refresh = MutableLiveData<String>()

    val context: Application
        get() = getApplication()

    /**
     * The subscription is added to the caller's bag and lives until that bag is disposed;
     * postValue lets results arrive from any thread.
     */
    fun getSimilarPeople(bag: CompositeDisposable) {
        val disposable = repo.people
            .similarPeople(personId)
            .subscribe({
                mergeSuggestions.postValue(it.map { PersonSummaryData.build(it) })
            }, {
                Log.e("PersonAppearancesVM", "Failed to load similar people", it)
            })
        disposable.disposedBy(bag)
    }

    fun openNamePicker(name: String?) {
        // A null name posts nothing, so no picker is opened.
        name?.let {
            onNewActivityIsNeeded.postValue(IntentData(
                intent = NamePickerActivity.createIntent(context, it),
                requestCode = 1
            ))
        }
    }

    private fun buildPersonData(pi: PersonInterface): PersonData {
        val displayName = pi.displayName
        val profileImage = pi.profileImage
        // Null when timestampLastSeen is null.
        val lastSeen = pi.timestampLastSeen?.getTimestampToDate()
        val social = pi.social
        val groupsContainingPerson =
            repo.groups.allContainingPerson(pi.id)
        val tags = arrayListOf<PersonTagData>()
        for (group in groupsContainingPerson) {
            tags.add(PersonTagData(group.id, group.name, group.color))
        }
        // Only the first meeting in the list is shown. With no meetings, lastMeeting is null.
        val meeting = buildMeetingData(pi.meetings.firstOrNull())
        // Only the photo ids are kept from each photo entry.
        val photos = pi.photos.map { it.photoId }
        val positiveImages = pi.positiveImages
        val negativeImages = pi.negativeImages
        val automaticImages = pi.automaticImages
        val maybeImages = pi.maybeImages
        val hasContact = pi.androidContact != null

        val phones = pi.phones
        val emails = pi.emails

        val realtimeNotificationsEnabled = pi.realtimeNotificationsEnabled

        return PersonData(
            name = displayName,
            profileImage = profileImage,
            lastSeen = lastSeen,
            social = social,
            tags = tags,
            lastMeeting = meeting,
            photos = photos,
            positiveImages = positiveImages,
            negativeImages = negativeImages,
            automaticImages = automaticImages,
            maybeImages = maybeImages,
            hasAndroidContact = hasContact,
            phones = phones,
            emails = emails,
            notificationsEnabled = realtimeNotificationsEnabled
        )
    }

    /**
     * Returns null for a missing meeting, so a person without meetings gets a null lastMeeting.
     */
    private fun buildMeetingData(mi: MeetingInterface?): PersonMeetingData? {
        if (mi == null) return null
        val location = mi.location?.getDisplayString()
        // meeting timestamps are stored in seconds
        val lastSeen = (mi.timestamp * 1000).getTimestampToDate()
        val timestamp = mi.timestamp * 1000
        // Only the keys of togetherWith are used, and each one is looked up separately in
        // repo.people.
        val people = mi.togetherWith.keys.map {
            repo.people.get(it).run {
                ContactDescriptionData(profileImage, displayName, id, timestampLastSeen)
            }
        }.toList()
        val duration = mi.duration
        val smiled = mi.smiled

        return PersonMeetingData(
            address = location,
            displayTime = lastSeen,
            time = timestamp,
            togetherWith = people,
            durationInSec = duration,
            smiled = smiled
        )
    }

    fun setProfilePicForPerson(photo: String) {
        val person = repo.people.get(personId)
        // The refresh is posted from the completion callback, not right after the call returns.
        person.setProfileImage(photo) {
            refresh.postValue(person.id)
        }
    }

    fun detachPicFromPerson(photo: String) {
        val person = repo.people.get(personId)
        // Detaching records the photo as a negative image for this person.
        person.addNegativeImage(photo) {
            refresh.postValue(person.id)
        }
    }

    fun attachPicToPerson(photo: String) {
        val person = repo.people.get(personId)
        person.addPositiveImage(photo) {
            refresh.postValue(person.id)
        }
    }

    fun handleMergeAction(mergeAction: MergeActions, suggestedPersonId: String, suggestedImage: String) {
        val personToMerge = repo.people.get(personId)
        val suggestedPerson = repo.people.get(suggestedPersonId)
        // The completion callback passed here is empty, so finishHandleSuggestion runs at once and
        // does not wait for the merge to finish.
        SuggestionsLogic.handleMergeAction(MergePersonData(personToMerge), MergePersonData(suggestedPerson, suggestedImage), mergeAction) {}
        finishHandleSuggestion(personId)
    }

    /**
     * Assumes the handled suggestion is the first entry: index 0 is removed whichever person was
     * merged. With no list set yet, only the refresh is posted.
     */
    private fun finishHandleSuggestion(id: String) {
        // toMutableList works on a copy, so the list held by the LiveData is replaced rather than
        // changed in place.
        mergeSuggestions.value?.toMutableList()?.apply {
            removeAt(0)
            mergeSuggestions.postValue(this)
        }
        refresh.postValue(id)
    }


    /**
     * The profile-image check runs after the delete completes. If the deleted photo was the
     * profile image, nextProfileImage is set first, so refresh is posted once in either branch.
     */
    fun deletePic(photo: String) {
        val person = repo.people.get(personId)
        person.deleteImage(photo) {
            if (person.profileImage == photo) {
                person.setProfileImage(person.nextProfileImage) {
                    refresh.postValue(person.id)
                }
            } else {
                refresh.postValue(person.id)
            }
        }
    }

    val isLastPic: Boolean
        get() = repo.people.get(personId).photos.size == 1

    private fun getPersonFromDb() = repo.people.get(personId)

    class Factory(private val app: Application, private val personId: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for a supertype such as ViewModel; any other
            // class throws.
            if (modelClass.isAssignableFrom(PersonAppearancesViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return PersonAppearancesViewModel(
                        app,
                        personId
                ) as T
            }
            throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, I only know how to create 'PersonAppearancesViewModels'!")
        }
    }
}
