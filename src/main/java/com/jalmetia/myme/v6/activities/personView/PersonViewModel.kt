/*
 * Backs the screen for one person, chosen by personId, by reading that person from repo and
 * turning the person and their meetings into PersonData and PersonMeetingData for display.
 * personLiveData merges changes to the person record and to the group list, so the view updates
 * when either one changes. Navigation methods never start activities themselves: each one builds
 * an Intent and posts it as IntentData to onNewActivityIsNeeded for the observing screen to
 * launch. Photo edits wait for the repository callback and then post the person's id to the three
 * refresh LiveData. Factory exists because the constructor needs personId.
 */
package com.jalmetia.myme.v6.activities.personView

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.IntentData
import com.jalmetia.logic_myme.db.dataClasses.PersonMeetingData
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.getTimestampToDate
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.MeetingInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.getDisplayString
import com.jalmetia.myme.v6.activities.groupsPicker.GroupsPickerActivity
import com.jalmetia.myme.v6.activities.namePicker.NamePickerActivity
import com.jalmetia.myme.v6.activities.personView.personAppearances.PersonAppearancesActivity
import com.jalmetia.myme.v6.activities.personView.personMeetings.PersonMeetingsActivity
import com.jalmetia.myme.v6.activities.personView.personReminders.PersonRemindersActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import com.jalmetia.myme.v6.activities.tagView.TagActivity
import io.reactivex.subjects.PublishSubject

class PersonViewModel(
    app: Application,
    val personId: String
) : AndroidViewModel(app) {

    /**
     * PublishSubject does not replay, so a subscriber only receives the lambdas emitted after it
     * subscribes.
     */
    val menuLinkButtonClicked = PublishSubject.create<() -> Unit>()
    /**
     * Every navigation method posts here through postValue, so they can run on any thread, but
     * when several posts happen before the main thread dispatches, observers receive only the last
     * one.
     */
    val onNewActivityIsNeeded = MutableLiveData<IntentData>()
    val onPersonDelete = MutableLiveData<Unit>()

    /**
     * Built on first access. A null contact from the person source is skipped, so the last
     * PersonData stays in place. The groups source reads repo.people[personId] directly and
     * rebuilds the person, because the tags are derived from the groups.
     */
    val personLiveData: LiveData<PersonData> by lazy {
        MediatorLiveData<PersonData>().apply {
            addSource(
                repo.people.getContactAsLiveData(personId),
                Observer<PersonInterface?> { contact ->
                    contact?.let {data -> setValue(buildPersonData(data)) }
                }
            )
            // Tags come from the groups, so rebuild the person whenever the groups change
            addSource(
                repo.groups.allAsLiveData(),
                Observer<List<GroupInterface>> { groups ->
                    setValue(buildPersonData(repo.people[personId]))
                }
            )
        }
    }


    /**
     * onPersonDelete fires only from the repository's delete callback, so observers react after
     * the deletion has completed.
     */
    fun delete() {
        repo.people[personId].delete {
            onPersonDelete.postValue(Unit)
        }
    }

    /**
     * Rebuilt from the repository on every read, with no caching, so each access repeats the group
     * and meeting lookups.
     */
    val person: PersonData
        get() = buildPersonData(getPersonFromDb())
    fun getPersonFromDb(): PersonInterface {
        return repo.people[personId]
    }

    val context = getApplication<Application>()

    /**
     * personId must reach the constructor, so the default factory cannot be used. Asking for any
     * class that PersonViewModel is not assignable to throws.
     */
    class Factory(private val app: Application, private val personId: String) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass.isAssignableFrom(PersonViewModel::class.java)) {
                    PersonViewModel(app, personId) as T
                } else throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, I only know how to create 'PersonViewModels'!")
            }
        }


    fun openPhoneContacts() {


        // If READ_CONTACTS is not granted, nothing is posted and the call has no visible effect.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
            )
            // Unlike the other navigation posts, this one passes a second value, 2, with the pick
            // intent.
            onNewActivityIsNeeded.postValue(
                IntentData(
                    intent,
                    2
                )
            )
        }
    }

    /**
     * The parameter shadows the personId property, so this opens the screen of the given person,
     * not the one this model holds.
     */
    fun openAnotherPersonScreen(personId : String) {
        // A recognized person opens PersonActivity, and anyone else opens NamePickerActivity.
        val intent = if (repo.people[personId].isRecognized) PersonActivity.createIntent(
            personId,
            context
        ) else
            NamePickerActivity.createIntent(context, personId)
        onNewActivityIsNeeded.postValue(IntentData(intent))
    }

    fun openTagScreen(tagId : String) {
        val tagIntent = TagActivity.createIntent(tagId, context)
        onNewActivityIsNeeded.postValue(IntentData(tagIntent))
    }

    fun actionRequest(intent : Intent) {
        onNewActivityIsNeeded.postValue(IntentData(intent))
    }

    fun linkToPhoneContact(uri: Uri?, function: ((Boolean) -> Unit)?) {
        // If the uri gives no contact data, the `?.let` skips linking and the callback is never
        // called.
        PhoneContactsHelper.getContactDataFromUri(uri)?.let { contactData ->
            repo.people.linkAndroidContact(
                personId,
                contactData,
                function
            )
        }
    }
            /**
             * Takes contact data that is already resolved, for example from getPhoneContact, so no
             * uri lookup is done.
             */
            fun linkNameToPhoneContact(phoneContact: PhoneContactBaseData, function: ((Boolean) -> Unit)?) {
                repo.people.linkAndroidContact(personId, phoneContact , function)
            }

    fun getPhoneContact(name: String?): PhoneContactBaseData? {
        return PhoneContactsHelper.getContactDataFromName(name)
    }

    /**
     * buildMeetingData returns null only for null input, so mapNotNull drops nothing from a list
     * of non-null meetings.
     */
    fun getMeetings(): List<PersonMeetingData> = repo.people[personId].meetings.mapNotNull {
        buildMeetingData(it)
    }

    fun createNewTags() {
        onNewActivityIsNeeded.postValue(IntentData(GroupsPickerActivity.createIntent(context, personId)))
    }

    fun unlinkToPhoneContact(function: ((Boolean) -> Unit)?) {

        // The same callback goes to both repository calls, so it can be called once for each of
        // them.
        repo.people[personId].unlinkAndroidContactFromPerson(function)
        repo.groups.removeContactIdFromPhoneContactsGroup(setOf(personId), function)
    }

    fun showMeetingsList() {
        onNewActivityIsNeeded.postValue (IntentData(PersonMeetingsActivity.createIntent(personId, context)))
    }

    fun showAppearancesList() {
        onNewActivityIsNeeded.postValue (IntentData(PersonAppearancesActivity.createIntent(personId, context)))
    }

    fun showRemindersList() {
        onNewActivityIsNeeded.postValue (IntentData(PersonRemindersActivity.createIntent(personId, context)))
    }

    /**
     * Tags are the groups that contain the person. Only the first meeting is kept. The
     * linked-contact flag is true when androidContact is neither null nor empty.
     */
    private fun buildPersonData(pi: PersonInterface) = PersonData(
        pi.displayName,
        pi.profileImage,
        pi.timestampLastSeen?.getTimestampToDate(),
        pi.social,
        repo
            .groups
            .allContainingPerson(pi.id)
            .map { PersonTagData(it.id, it.name, it.color) }
            .toMutableList(),

        buildMeetingData(pi.meetings.firstOrNull()),
        pi.photos.map { it.photoId },
        pi.positiveImages,
        pi.negativeImages,
        pi.automaticImages,
        pi.maybeImages,
        !pi.androidContact.isNullOrEmpty(),
        pi.phones,
        pi.emails,
        pi.realtimeNotificationsEnabled
    )

    /**
     * Null input gives null, so a person with no meetings has no first meeting.
     */
    private fun buildMeetingData(mi: MeetingInterface?): PersonMeetingData? {
        if (mi == null) return null
        return PersonMeetingData(
            mi.location?.getDisplayString(),
            (mi.timestamp * 1000).getTimestampToDate(),
            mi.timestamp * 1000,
            mi.togetherWith.keys.map {
                // Each key of togetherWith is looked up as a person id to build that companion's
                // display entry.
                val recognizedPerson = repo.people[it]
                ContactDescriptionData(
                    recognizedPerson.profileImage,
                    recognizedPerson.displayName,
                    recognizedPerson.id,
                    recognizedPerson.timestampLastSeen
                )
            }.toList(),
            mi.duration,
            mi.smiled
        )
    }

    fun changeEnableNotification(isChecked: Boolean) {
        // The callback is null, so none of the refresh LiveData fire after this change.
        repo.people[personId].setRealtimeNotificationEnabled(isChecked, null)
    }

    /**
     * This field, refreshFragment and refreshHeader each carry the person's id and are posted
     * together after photo changes.
     */
    val refresh = MutableLiveData<String>()

    val refreshFragment = MutableLiveData<String>()

    val refreshHeader = MutableLiveData<String>()

    fun setProfilePicForPerson(photo: String) {
        val last = repo.people[personId]
        // The refreshes are posted only from the repository callback, so observers reload after
        // the new profile image has been stored.
        last.setProfileImage(photo) {
            refreshHeader.postValue(last.id)
            refresh.postValue(last.id)
            refreshFragment.postValue(last.id)
        }
    }

    fun detachPicFromPerson(photo: String) {
        val last = repo.people[personId]
        // Detaching is recorded by adding the photo to the person's negative images, not by
        // deleting it.
        last.addNegativeImage(photo) {
            refreshHeader.postValue(last.id)
            refresh.postValue(last.id)
            refreshFragment.postValue(last.id)
        }
    }

    fun deletePic(photo: String) {
        val last = repo.people[personId]
        last.deleteImage(photo) {
            // profileImage is read inside the deletion callback. If the deleted photo was the
            // profile image, nextProfileImage is set first, and the refreshes wait for that second
            // callback.
            if (last.profileImage == photo) {
                last.setProfileImage(last.nextProfileImage) {
                    refresh.postValue(last.id)
                    refreshFragment.postValue(last.id)
                    refreshHeader.postValue(last.id)
                }
            } else {
                refresh.postValue(last.id)
                refreshFragment.postValue(last.id)
                refreshHeader.postValue(last.id)
            }
        }
    }

    /**
     * True only when exactly one photo remains, so a person with no photos gives false.
     */
    val isLastPic: Boolean
        get() = repo.people[personId].photos.size == 1


}
