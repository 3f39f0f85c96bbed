/*
 * Holds the member choice for one tag while it is edited: setTag loads the group's people and
 * child tags into one mixed list, updateMembers replaces that list with the user's choice, and
 * saveTagMembers writes it back. Each entry carries an origin, PEOPLE or TAGS, which the groupKeys
 * and people getters use to split the list again when saving.
 */
package com.jalmetia.myme.v6.activities.editAddTag.editTag

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface

class TagMembersViewModel : ViewModel() {

    var groupData: GroupInterface? = null
        private set

    val errorMessage = MutableLiveData<String>()

    val recognizedList = repo.people.contacts()

    var membersList = mutableListOf<StreamableWithOrigin>()
        private set

    private var tagId: String? = null

    /**
     * Decides which groups may be offered as members: a missing group, the edited tag itself, any
     * group whose tags(false) already include the edited tag, and the group with id "Deleted
     * Contacts" all give false.
     */
    fun isVisibleTag(id: String): Boolean {
        val group = repo.groups.get(id)
        return when {
            group == null -> false
            group.id == tagId -> false
            tagId in group.tags(false).map { it.id } -> false
            group.id == "Deleted Contacts" -> false
            else -> true
        }
    }

    fun setTag(tagId: String) {
        this.tagId = tagId
        groupData = repo.groups.get(tagId)

        // If no group exists for the id, groupData becomes null and the previous membersList is
        // kept as it was.
        groupData?.let { group ->
            membersList.clear()
            membersList.addAll(group.peopleIds.map { StreamableWithOrigin(StreamableDSOriginType.PEOPLE, it) })
            membersList.addAll(group.childTagIds.map { StreamableWithOrigin(StreamableDSOriginType.TAGS, it) })
        }
    }

    fun updateMembers(newMembers: List<StreamableWithOrigin>) {
        membersList = newMembers.toMutableList()
    }

    /**
     * Returns true once the save is started; the callbacks run later, so true does not mean they
     * finished.
     */
    fun saveTagMembers(): Boolean {
        return when {
            membersList.isEmpty() -> {
                errorMessage.value = "please select members"
                false
            }

            else -> {
                // Child tags are saved first, the people once that is done
                groupData?.let { it.setTags(groupKeys) { groupData!!.setPeople(people) {} } }
                true
            }
        }
    }

    val groupKeys: Set<String>
        get() = membersList.filter { it.origin == StreamableDSOriginType.TAGS }.map { it.key }.toSet()
    val people: Set<PersonInterface>
        get() = membersList.filter { it.origin == StreamableDSOriginType.PEOPLE }.map { repo.people.get(it.key) }.toSet()
}
