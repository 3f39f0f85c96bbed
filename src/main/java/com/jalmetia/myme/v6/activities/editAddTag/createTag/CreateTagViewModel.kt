/*
 * Keeps the state of creating a group across its steps. validateName reports problems through
 * onError, saveName stores the chosen name and the update methods replace the member lists.
 * saveTag builds the group from the saved name and the streamable members and posts the stored
 * result to onCompletion. saveName has to run before saveTag, which reads only the saved name.
 */
package com.jalmetia.myme.v6.activities.editAddTag.createTag

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.v6.activities.sourcesPicker.SourcePickerItem
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin

/**
 * Shared by the name step and the members step of creating a group.
 */
class CreateTagViewModel : ViewModel() {

    /** the name that passed validation, sent to the activity to open the members step */
    val onNextRequest = MutableLiveData<String>()
    /**
     * Validation messages from validateName, posted so that callers off the main thread can use
     * it.
     */
    val onError = MutableLiveData<String>()
    /** the created group, once it is stored */
    val onCompletion = MutableLiveData<GroupInterface>()

    var tagMembers = mutableListOf<SourcePickerItem>()
        private set
    var streamableTagMembers = mutableListOf<StreamableWithOrigin>()
        private set

    private var tagName = ""

    fun validateName(name: String): Boolean {
        val error = when {
            name.isBlank() -> "Name is required"
            // The duplicate check ignores case, so an existing "Work" rejects "work". allMatching
            // narrows the candidates, and equals keeps only whole-name matches.
            repo.groups.allMatching(name, true).any { it.name.equals(name, true) } -> "\"$name\" already exists"
            else -> null
        }
        // A valid name posts nothing, so a previous error stays as the current value.
        error?.let { onError.postValue(it) }
        return error == null
    }

    fun updateMembers(items: List<SourcePickerItem>) {
        tagMembers = items.toMutableList()
    }

    fun updateStreamableMembers(items: List<StreamableWithOrigin>) {
        streamableTagMembers = items.toMutableList()
    }

    fun saveName(name: String) {
        tagName = name
    }

    fun saveTag() {
        // Only members whose origin is PEOPLE or TAGS are sent; tagMembers is not read here. The
        // sets drop repeated keys.
        val peopleKeys = streamableTagMembers.filter { it.origin == StreamableDSOriginType.PEOPLE }.map { it.key }.toSet()
        val groupKeys = streamableTagMembers.filter { it.origin == StreamableDSOriginType.TAGS }.map { it.key }.toSet()
        repo.groups.newTag(tagName, peopleKeys, groupKeys) { onCompletion.postValue(it) }
    }
}
