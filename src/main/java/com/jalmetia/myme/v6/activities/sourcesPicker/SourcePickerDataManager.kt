/*
 * Builds the picker's list of sources from the repository on a background coroutine: the Everyone
 * tag, then groups, then contacts. Items whose ids are in selectedIds are marked as selected. A
 * second list keeps only the selected items. Both lists are published through LiveData with
 * postValue, so observers get them on the main thread. updateSelectedData toggles one item by
 * swapping in a copy, and both it and prepareData lock on this instance so their list edits do not
 * interleave.
 */
package com.jalmetia.myme.v6.activities.sourcesPicker

import androidx.lifecycle.MutableLiveData

import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.syroza.logger
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.TagDescriptionData
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.models.faces.EveryoneTag
import com.jalmetia.myme.v6.activities.sourcesPicker.SourcePickerItem.SourcePickerContactItem
import com.jalmetia.myme.v6.activities.sourcesPicker.SourcePickerItem.SourcePickerEveryoneItem
import com.jalmetia.myme.v6.activities.sourcesPicker.SourcePickerItem.SourcePickerGroupItem

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SourcePickerDataManager {

    private var sourcesPickerData: MutableList<SourcePickerItem> = mutableListOf()
    val sourcesLiveData: MutableLiveData<List<SourcePickerItem>> = MutableLiveData()
    /**
     * Returns the last posted value, which can lag behind sourcesPickerData until the post is
     * delivered.
     */
    val data: List<SourcePickerItem>? get() = sourcesLiveData.value

    private val selectedItems: MutableList<SourcePickerItem> = mutableListOf()
    val selectedLiveData: MutableLiveData<List<SourcePickerItem>> = MutableLiveData()

    /**
     * A null filter keeps every source, and a null selectedIds leaves every item unselected.
     */
    fun prepareData(filter: ((StreamableWithOrigin) -> Boolean)?, selectedIds: Collection<String>?) {
        GlobalScope.launch {
            var allGroups: Iterable<GroupInterface> = repo.groups.allAsArray()
            // Kept nullable so that a filter rejection can drop it from the list.
            var everyone: EveryoneTag? = EveryoneTag()
            var allPeople: Iterable<PersonInterface> = repo.people.contacts().values

            if (filter != null) {
                allGroups = allGroups.filter { filter(StreamableWithOrigin(StreamableDSOriginType.TAGS, it.id)) }
                allPeople = allPeople.filter { filter(StreamableWithOrigin(StreamableDSOriginType.PEOPLE, it.id)) }

                // Everyone is tested with the EVERYONE origin type and its own id.
                if (!filter(StreamableWithOrigin(StreamableDSOriginType.EVERYONE, everyone!!.id))) {
                    everyone = null
                }
            } else {
                logger.verbose("---NO FILTER")
            }

            // Qualified because a bare this inside launch is the coroutine scope, not the manager
            // that updateSelectedData locks.
            synchronized(this@SourcePickerDataManager) {
                sourcesPickerData.clear()
                everyone?.let {
                    sourcesPickerData.add(SourcePickerEveryoneItem(
                            TagDescriptionData(it.name, it.id, it.color),
                            selectedIds?.contains(it.id) ?: false))
                }
                sourcesPickerData.addAll(allGroups.map {
                    SourcePickerGroupItem(
                            TagDescriptionData(it.name, it.id, it.color),
                            selectedIds?.contains(it.id) ?: false)
                })
                sourcesPickerData.addAll(allPeople.map {
                    SourcePickerContactItem(
                            ContactDescriptionData(it.profileImage, it.displayName, it.id, it.timestampLastSeen),
                            selectedIds?.contains(it.id) ?: false)
                })
                selectedItems.clear()
                // The selected list is rebuilt from the flags, so preselecting ids "a" and "c" out
                // of a, b and c leaves it holding a then c.
                selectedItems.addAll(sourcesPickerData.filter { it.isSelected() })
                update()
            }
        }
    }

    /**
     * Does nothing when the id is unknown or the item already has the requested state. With
     * shouldUpdate false the change is stored but not posted until a later call posts.
     */
    fun updateSelectedData(id: String, selected: Boolean, shouldUpdate: Boolean = true) {
        synchronized(this) {
            sourcesPickerData.firstOrNull { it.id == id }?.let { item ->
                if (item.isSelected() != selected) {
                    val index = sourcesPickerData.indexOf(item)
                    // The item is replaced at the same index, so its position in the list is kept.
                    sourcesPickerData[index] = item.copy(selected)
                    if (!selected) {
                        // Matched by id, so the stale unselected instance is removed.
                        selectedItems.firstOrNull { it.id == item.id }?.let {
                            selectedItems.remove(it)
                        }
                    } else {
                        // Appended, so this list follows the order of selection rather than list
                        // order.
                        selectedItems.add(sourcesPickerData[index])
                    }

                    if (shouldUpdate) update()
                }

            }
        }
    }

    private fun update() {
        // Observers receive these mutable lists themselves. If several posts arrive before the
        // main thread runs, only the last one is delivered.
        sourcesLiveData.postValue(sourcesPickerData)
        selectedLiveData.postValue(selectedItems)
    }

}
