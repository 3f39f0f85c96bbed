/*
 * Holds the picker's group list for one person, tracks which groups are ticked, and saves the
 * result to the repository. The Factory builds the list from the repository, restores an earlier
 * selection when one is passed in, and sorts it before the view model is created. The adapter
 * reads groupsLiveData and reports ticks through changeTagState, and addNewTag re-publishes the
 * list. getSelectedData splits the ticked groups into existing ids and new names, which
 * saveChangesInDb writes in two chained steps. Ids for new groups come from the shared companion
 * counter newGroupId.
 */
package com.jalmetia.myme.v6.activities.groupsPicker

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.logic_myme.repository.repo

class GroupsPickerViewModel(val personId: String, private val groups: MutableList<GroupSuggestionData>) : ViewModel() {

    val groupsLiveData: MutableLiveData<List<GroupSuggestionData>> = MutableLiveData()

    /**
     * The groups selected when the picker opened. Kept here, so a rotation does not take the
     * changes made so far as the starting selection.
     */
    val initialGroups = groups.filter { it.isSelected }

    init {
        updateLiveData()
    }

    fun getPersonName() : String? {
        // Returns null when the repository has no contact with this id.
        return repo.people.getContact(personId)?.displayName
    }

    fun getGroupsData() : List<GroupSuggestionData>{
        return groups
    }

    private fun updateLiveData() {
        groupsLiveData.value = groups
    }

    fun changeTagState(id: String, enabled: Boolean) {
        // An unknown id leaves every group unchanged.
        val group : GroupSuggestionData? = groups.firstOrNull{ it.id == id }
        group?.isSelected = enabled
    }

    fun addNewTag(name: String) {
        // The new group takes the next counter value as its id and goes to the top of the list;
        // republishing the list makes the adapter refilter and redraw.
        groups.add(0, GroupSuggestionData((newGroupId++).toString(), name, CustomColors.placeHolderColor, true, true, true))
        updateLiveData()
    }

    fun getSelectedData() : GroupsPickerSelectedData {
        // For example, a ticked existing group "g1" and a ticked new group "Work" give ids ["g1"]
        // and names ["Work"].
        val existSelectedGroupsIds = groups.filter { it.isSelected && !it.isNew }.map{ it.id}
        val newSelectedGroupsNames = groups.filter { it.isSelected && it.isNew }.map{ it.name}
        return GroupsPickerSelectedData(existSelectedGroupsIds, newSelectedGroupsNames)
    }

    fun saveChangesInDb(completion: ()->Unit) {
        val selectedData = getSelectedData()
        // The person's group ids are set first, the new groups are created only in that callback,
        // and completion runs after both.
        repo.people[personId].setGroups(selectedData.existSelectedGroupsIds.toSet()) {
            repo.groups.createNewGroupsForPerson(personId, selectedData.newSelectedGroupsNames) {
                completion.invoke()
            }
        }
    }

    class Factory(private val personId : String, private val selectedGroups: GroupsPickerSelectedData?) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            if (modelClass.isAssignableFrom(GroupsPickerViewModel::class.java)) {

                // Only groups that are editable or that already contain the person are offered.
                val groupsData = repo.groups.allAsArray().filter { it.isEditable || it.peopleIds.contains(personId) }

                val groups = groupsData.map { GroupSuggestionData(
                                                it.id,
                                                it.name,
                                                it.color,
                                                it.isEditable,
                                                selectedGroups?.existSelectedGroupsIds?.contains(it.id) ?: it.peopleIds.contains(personId))
                                            }.toMutableList()

                // The counter starts at 0, so restored new groups take the ids "0", "1" and so on,
                // and addNewTag goes on from there.
                newGroupId = 0
                selectedGroups?.let {
                    groups.addAll(selectedGroups.newSelectedGroupsNames.map { GroupSuggestionData((newGroupId++).toString(), it, CustomColors.placeHolderColor, true, true, true ) })
                }

                // Enabled groups come first, because false sorts before true, and each part is
                // ordered by name.
                val finalGroups = groups.sortedWith(compareBy({ !it.isEnabled }, {it.name})).toMutableList()

                return GroupsPickerViewModel(personId, finalGroups) as T
            }
            throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, I only know how to create 'GroupsPickerViewModel'!")
        }
    }

    companion object {
        /**
         * Stays at -1 until the Factory runs, and is shared by every instance of this view model.
         */
        var newGroupId = -1
    }
}
