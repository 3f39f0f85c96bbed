/*
 * Feeds the people screen a display-ready contact list that hides contacts deleted in this
 * process. A companion-level exclusion set is shared by every instance: delete adds ids to it, and
 * each new repository contact list prunes ids that have disappeared. contactsObservable combines
 * repository contacts, that set and a minute timer, so relative "last seen" text is rebuilt every
 * minute.
 */
package com.jalmetia.myme.v6.activities.people

import android.text.format.DateUtils
import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.db.dataClasses.ContactData
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.repository.repo
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class PeopleContactsFragmentViewModel : ViewModel() {

    companion object {
        /**
         * Reassigned on pruning, so always read and written under the lock on excludeContactsRx.
         */
        private var excludeContacts = mutableSetOf<String>()
        private val excludeContactsRx = BehaviorSubject.create<Set<String>>()

        init {
            excludeContactsRx.onNext(excludeContacts)
            // Drop excluded ids that no longer exist among the contacts
            repo.people.contactsObservable()
                .observeOn(Schedulers.computation())
                .subscribe { list ->
                    val ids = list.map { faceContact -> faceContact.id }.toSet()
                    // Same lock as delete, so pruning and adding never interleave and drop an id.
                    synchronized(excludeContactsRx) {
                        excludeContacts = excludeContacts.filter { ids.contains(it) }.toMutableSet()
                        // Publishes a copy, so subscribers never see later mutations of the set.
                        excludeContactsRx.onNext(excludeContacts.toSet())
                    }
                }
                .neverDispose()
        }
    }

    private val timerObservable: Observable<Long>
        get() = Observable.interval(0, 60, TimeUnit.SECONDS)

    val filterObservable: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val contactSelectedObservable: PublishSubject<String> = PublishSubject.create()

    /**
     * combineLatest waits for all three sources; startWith gives exclusions an immediate value and
     * interval(0, 60) ticks at once, so the first list arrives without delay.
     */
    val contactsObservable: Observable<List<ContactData>>
        get() =
            Observables.combineLatest(repo.people.contactsObservable(),
                    excludeContactsRx.startWith(excludeContacts),
                    timerObservable
            )
                .map { triple ->
                    val contacts = triple.first.filter { !triple.second.contains(it.id) }
                    // distinctBy keeps the first contact per id; a null last-seen becomes -1 and
                    // "Unknown".
                    contacts.distinctBy { it.id }.map { mm_contact ->
                        ContactData(
                                mm_contact.profileImage,
                                mm_contact.timestampLastSeen ?: -1L,
                                mm_contact.timestampLastSeen?.let {
                                    DateUtils.getRelativeTimeSpanString(it).toString()
                                } ?: "Unknown",
                                mm_contact.displayName,
                                mm_contact.id
                        )
                    }
                }


    /**
     * Hides the id at once, without waiting for the repository to re-emit; pruning later discards
     * it once the contact is gone.
     */
    fun delete(personId: String) {
        val face = repo.people.get(personId)
        face.delete(null)
        synchronized(excludeContactsRx) {
            excludeContacts.add(personId)
            excludeContactsRx.onNext(excludeContacts.toSet())
        }
    }
}
