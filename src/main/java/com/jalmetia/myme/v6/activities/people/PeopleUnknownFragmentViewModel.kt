/*
 * Builds the list of unrecognized people for a screen, hiding ids the user deleted and refreshing
 * the "last seen" text each minute. unknownLiveData combines the repository stream, a shared set
 * of excluded ids and a timer. deleteUnknown deletes the person in the repository and adds the id
 * to that set, so the row disappears at once. The companion holds the set for all instances and
 * drops ids the repository no longer reports.
 */
package com.jalmetia.myme.v6.activities.people

import android.text.format.DateUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.db.dataClasses.ContactData
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.repository.repo
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class PeopleUnknownFragmentViewModel : ViewModel() {


    // Ticks every minute so the relative "last seen" texts get recomputed
    private val timerObservable: Observable<Long>
        get() = Observable.interval(0, 60, TimeUnit.SECONDS)

    /**
     * This is a getter, so each access builds a new stream and a new LiveData; reading it twice
     * gives two independent subscriptions.
     */
    val unknownLiveData: LiveData<List<ContactData>>
        get() {
            val unknownRx = repo.people.unrecognizedObservable()
            val lastseenRx = timerObservable
            // Emits only after all three sources have emitted. The subject is seeded in init and
            // the timer fires at zero delay, so the first list waits only on the repository.
            return Observables.combineLatest(unknownRx, excludeUnknownRx, lastseenRx)
                .map {
                    it.first.filter { unknown ->
                        !it.second.contains(unknown.id)
                    }.sortedByDescending { it.timestampLastSeen }.map {
                        ContactData(
                            it.profileImage,
                            it.timestampLastSeen ?: -1,
                            it.timestampLastSeen?.let {
                                DateUtils.getRelativeTimeSpanString(it).toString()
                            } ?: "Unknown",
                            it.displayName,
                            it.id
                        )
                    }
                }.distinctUntilChanged().toFlowable(BackpressureStrategy.LATEST).to { up ->
                    LiveDataReactiveStreams.fromPublisher(
                        up
                    )
                }
        }

    fun deleteUnknown(id: String) {
        repo.people.get(id).delete(null)
        // Uses the same lock as the pruning in init, so adding to the set and replacing it cannot
        // interleave. A copy is emitted so later edits don't alter the value already sent.
        synchronized(excludeUnknownRx) {
            excludeUnknown.add(id)
            excludeUnknownRx.onNext(excludeUnknown.toSet())
        }
    }

    val unknownTaps = MutableLiveData<String>()

    companion object {
        val excludeUnknownRx = BehaviorSubject.create<Set<String>>()

        var excludeUnknown = mutableSetOf<String>()

        init {
            excludeUnknownRx.onNext(excludeUnknown.toSet())
            // Drop excluded ids that are no longer among the unrecognized people
            repo.people.unrecognizedObservable().observeOn(Schedulers.computation())
                .subscribe {
                    it.map { it.id }.toSet().let { recognized ->
                        synchronized(excludeUnknownRx) {
                            // For example, excluded {a, b} with unrecognized {b, c} becomes {b}.
                            excludeUnknown = excludeUnknown.filter { recognized.contains(it) }.toMutableSet()
                            excludeUnknownRx.onNext(excludeUnknown.toSet())
                        }
                    }
                }.neverDispose()
        }
    }

}
