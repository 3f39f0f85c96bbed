package com.jalmetia.myme.v6.activities.tagView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.TagDescriptionData
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.repo

/**
 * State of one group's screen: its members, child groups and suggested people, and the clicks
 * its lists report.
 */
class TagViewModel(val group: GroupInterface) : ViewModel() {

    val tagId: String get() = group.id

    val addClicked = MutableLiveData<Boolean>()
    val personClicked = MutableLiveData<String>()
    val tagClicked = MutableLiveData<String>()
    val suggestionClicked = MutableLiveData<String>()
    val deleteClicked = MutableLiveData<Boolean>()

    /** People of the group, child groups included */
    val contactsLiveData: LiveData<List<ContactDescriptionData>> =
        Transformations.map(repo.groups.getAllPeopleOfTagsAsLiveData(tagId)) { it.map { it.toContactDescription() } }

    /** Child groups of the group */
    val tagsLiveData: LiveData<List<TagDescriptionData>> =
        Transformations.map(repo.groups.getAllChildTagsAsLiveData(tagId)) { tags ->
            tags.map { TagDescriptionData(it.name, it.id, it.color) }
        }

    /** People seen lately who are in no group yet */
    val suggestionsLiveData: LiveData<List<ContactDescriptionData>> =
        Transformations.map(repo.people.getContactsNeedsGroupingSuggestions()) { it.map { it.toContactDescription() } }

    /** Error text for a new group name, or null when the name can be used */
    fun checkTagNameForErrors(name: String): String? = when {
        name.isBlank() -> "Name is required"
        repo.groups.allMatching(name, true).any { it.id != tagId && it.name.equals(name, true) } ->
            "\"$name\" already exists"
        else -> null
    }

    fun saveTagName(name: String) {
        group.setName(name, null)
    }

    fun deleteTag() {
        group.delete { deleteClicked.postValue(true) }
    }

    private fun PersonInterface.toContactDescription() =
        ContactDescriptionData(profileImage, displayName, id, timestampLastSeen)

    class Factory(private val group: GroupInterface) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T = TagViewModel(group) as T
    }
}
