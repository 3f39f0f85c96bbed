/*
 * Turns group ids into TagData for the picker and carries the user's choice back to the activity
 * through onTagSelected.
 */
package com.jalmetia.myme.v6.activities.me.sourcesPicker

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalmetia.logic_myme.db.dataClasses.TagData
import com.jalmetia.logic_myme.repository.getRepo

class SourcesPickerViewModel : ViewModel () {
    val onTagSelected: MutableLiveData<String> = MutableLiveData()


    fun getGroups(tagsIds: List<String>): List<TagData> {



        // Ids with no group in the repository map to null and are dropped, and the rest are sorted
        // by name. totalPeople counts every member, but only the first three profile images are
        // kept: 7 members give 3 images and a count of 7. A null lastSeen becomes -1.
        return tagsIds.map {
            getRepo().groups[it]?.let { groupI ->
                val people = groupI.people(false)
                TagData(
                    people.size,
                    people.take(3).map { it.profileImage },
                    groupI.name,
                    groupI.id,
                    groupI.color,
                    groupI.lastSeen ?: -1,
                    groupI.isEditable
                )
            }
        }.filterNotNull().sortedBy { it.tagName }

    }

}
