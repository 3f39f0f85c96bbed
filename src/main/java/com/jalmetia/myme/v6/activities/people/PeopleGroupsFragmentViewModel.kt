/*
 * Supplies the people-groups screen with a list of group summaries, and hides deleted group ids
 * from that list at once. The exclusion set lives in the companion object, so every instance
 * shares it. Each change to the set is pushed as a copy through a BehaviorSubject, which
 * groupsLiveData combines with the repository's group stream. Each time the unrecognized-people
 * stream emits, a subscription made when the companion first loads drops ids whose group the
 * repository no longer returns.
 */
package com.jalmetia.myme.v6.activities.people

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.db.dataClasses.TagData
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.repository.repo
import io.reactivex.BackpressureStrategy
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class PeopleGroupsFragmentViewModel : ViewModel() {
    val tagTaps: MutableLiveData<String> = MutableLiveData()
    val createGroupTaps: MutableLiveData<Unit> = MutableLiveData()
    val importContactsTaps: MutableLiveData<Unit> = MutableLiveData()

    val groupsLiveData: LiveData<List<TagData>>
        get() {
            val groupsObservable = repo.groups.allAsObservable()
            return LiveDataReactiveStreams.fromPublisher(Observables.combineLatest(groupsObservable, excludeGroupsRx).map { 
                it.first.filter { tag -> !it.second.contains(tag.id) }.map { gi ->
                    val people = gi.people(false)
                    // A null lastSeen becomes -1L.
                    TagData(people.size, people.map { p -> p.profileImage }, gi.name, gi.id, gi.color, gi.lastSeen  ?: -1L, gi.isEditable)
                }
            }.toFlowable(BackpressureStrategy.LATEST))
        }

    companion object {
        var excludeGroups = mutableSetOf<String>()
        val excludeGroupsRx = BehaviorSubject.createDefault(excludeGroups.toMutableSet())
        init {
            val d = repo.people.unrecognizedObservable().observeOn(Schedulers.computation()).subscribe {
                //clear excludeGroups to help it to not grow
                synchronized(excludeGroupsRx) {
                    excludeGroups = excludeGroups.filter { n -> repo.groups.get(n) != null }.toMutableSet()
                    excludeGroupsRx.onNext(excludeGroups.toMutableSet())
                }

            }
            d.neverDispose()
        }
    }

    fun deleteTag(tagId: String) {
        val t = repo.groups.get(tagId)
        t?.delete(null)
        // The set is mutated and a copy re-emitted so the list drops this group right away.
        synchronized(excludeGroupsRx) {
            excludeGroups.add(tagId)
            excludeGroupsRx.onNext(excludeGroups.toMutableSet())
        }
    }


}
