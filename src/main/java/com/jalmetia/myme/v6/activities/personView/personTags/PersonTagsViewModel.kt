/*
 * Turns the repository's reactive stream of groups that contain a person into LiveData of TagData
 * rows. Each row is built from the group's member list.
 */
package com.jalmetia.myme.v6.activities.personView.personTags

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.db.dataClasses.TagData
import com.jalmetia.logic_myme.extensions.toLiveData
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface

class PersonTagsViewModel : ViewModel() {

    val onTagSelected = MutableLiveData<String>()

    /**
     * Every list the stream emits is mapped in full, so each update rebuilds all TagData entries.
     */
    fun personTags(personId: String): LiveData<List<TagData>> = repo.groups
            .allContainingPersonRx(personId)
            .map {
                it.map { it.buildTag() }
            }
            .toLiveData

    private fun GroupInterface.buildTag(): TagData{
        // The member count becomes totalPeople: three members give totalPeople 3 and three image
        // ids.
        val members = people(false)
        // There is one entry per person, in the same order as members, so index i matches person i.
        val profileImages = ArrayList<String>(members.size)
                .apply {
                    addAll(members.map { it.profileImage })
                }
        return TagData(
                totalPeople = members.size,
                imageIds = profileImages,
                tagName = name,
                tagId = id,
                tagColor = color,
                lastSeen = lastSeen ?: -1L,
                isEditableTag = isEditable
        )
    }
}
