/*
 * Exposes the people whose notifications are disabled as list rows mapped from a repository
 * observable. It also holds event LiveData that screens observe to open the source picker or the
 * delete dialog.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.manual

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.extensions.toLiveData
import com.jalmetia.logic_myme.repository.repo

class ManualDisabledNotificationViewModel: ViewModel() {
    val contactsWithoutNotificationLiveData: LiveData<List<ContactDescriptionData>>

    val openSourcePickerLiveData: MutableLiveData<Unit>
    val openDeleteDialogLiveData: MutableLiveData<ContactDescriptionData>

    init {
        contactsWithoutNotificationLiveData = Transformations.map(repo.people.getDisabledPeopleNotificationObservable().toLiveData, ContactsWithoutNotificationMapper)
        openSourcePickerLiveData = MutableLiveData()
        openDeleteDialogLiveData = MutableLiveData()
    }

    /**
     * Falls back to an empty list while the mapped LiveData holds no value.
     */
    fun getContactsIdsList() = (contactsWithoutNotificationLiveData.value ?: emptyList()).map { it.personId }

    fun deleteItemFromList(personId: String) {
        // Turns realtime notification back on for the person; this method does not change the
        // LiveData itself.
        repo.people.get(personId).setRealtimeNotificationEnabled(true, null)
    }

    fun openSourcePicker(){
        // postValue can be called from any thread, and the value is delivered on the main thread.
        openSourcePickerLiveData.postValue(Unit)
    }

    fun openDeleteDialog(contact: ContactDescriptionData) {
        openDeleteDialogLiveData.postValue(contact)
    }



}
