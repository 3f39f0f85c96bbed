/*
 * Turns the repository's list of contacts needing grouping suggestions into at most one
 * suggestion, and builds the intent that opens the groups picker for a given person.
 */
package com.jalmetia.myme.v6.activities.me.meGroupsSuggestions

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.IntentData
import com.jalmetia.logic_myme.repository.getRepo
import com.jalmetia.myme.v6.activities.groupsPicker.GroupsPickerActivity

class MeGroupSuggestionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The getter builds a new mapped LiveData on every access rather than caching one, so each
     * caller gets its own.
     */
    val randomContactWithoutGroups: LiveData<ContactDescriptionData?>
        get() = Transformations.map(getRepo().people.getContactsNeedsGroupingSuggestions(),
                    { contactsNeedsGroupingSuggestions ->
                        val randomPerson = contactsNeedsGroupingSuggestions.firstOrNull()
                        // Only the first contact in the list is used. An empty list yields null,
                        // which the fragment treats as nothing to show.
                        if (randomPerson != null)
                            ContactDescriptionData(
                                    randomPerson.profileImage,
                                    randomPerson.displayName,
                                    randomPerson.id,
                                    randomPerson.timestampLastSeen
                            )
                        else
                            null
                    })

    fun openGroupsPicker(personId: String,activityIntentsLiveData:MutableLiveData<IntentData>) {
        val intent = GroupsPickerActivity.createIntent(getApplication(), personId)
        // postValue may be called from any thread, and observers receive the IntentData on the
        // main thread.
        activityIntentsLiveData.postValue(IntentData(intent))
    }


}
