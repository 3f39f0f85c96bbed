package com.jalmetia.logic_myme.repository.segments.faces

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.Transformations
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.query.QueryBuilder
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper
import com.jalmetia.logic_myme.repository.RepositorySegment
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.faces.MyMeContactWrapper
import com.jalmetia.logic_myme.repository.models.faces.setRealtimeNotification
import com.jalmetia.logic_myme.repository.models.faces.wrap
import com.jalmetia.logic_myme.repository.models.faces.wrapAsUnrecognized
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.suggestions.ContactNamingSuggestion
import com.jalmetia.logic_myme.suggestions.MergingSuggestionsLogic
import com.jalmetia.logic_myme.suggestions.SimilarPeopleLogic
import com.jalmetia.logic_myme.suggestions.SuggestionData
import com.jalmetia.syncDocs.faces.MyMeContact
import com.rest.model.ARMPersonInFrontOfYouEvent
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Observer
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class RepositoryPeople : RepositorySegment<PersonInterface> {

    /**
     * Get contact by id, NOTE - unlike RepositoryPeople.getContact that returns nullable object,
     *  this function will always return domain object, especially if there is no contact for this id, returns "unrecognized" with image from [randomImageIdForPerson]
     * (will return MyMeContact or UnrecognizedPerson)
     */
    override fun get(id: String): PersonInterface {
        val person = getExistingPerson(id)
        return if (person != null) {
            person
        } else {
            // A mapped image for an id that matches neither source is logged as an error. The id
            // still yields an unrecognized person.
            val firstRandomImageIdForId = randomImageIdForPerson(id)
            if (firstRandomImageIdForId != null) {
                logger.error("got an invalid id $id - it is not in address book and not as unrecognized. and found in f2contactMapping -$firstRandomImageIdForId")
            }
            NewInstances.myMeContact(id, firstRandomImageIdForId).wrapAsUnrecognized()
        }
    }

    // Mapped on the LiveData side: a deleted contact maps to null, which Rx cannot carry.
    fun getContactAsLiveData(id: String): LiveData<PersonInterface?> = Transformations.map(db.faces.addressBook.getAsObservable(id).toLiveData()) {
        it.value?.wrap() as? PersonInterface
    }

    fun getExistingPerson(id: String): PersonInterface? {
        // The address book is checked first, so a contact that is also listed as unrecognized is
        // returned as a contact.
        return getContact(id) ?: db.computedData.people.getUnrecognized()[id]
    }

    fun getContact(id: String): PersonInterface? = db.faces.addressBook.get(id)?.wrap()

    fun contacts(): Map<String, PersonInterface> {
        return queryPeople().returnAsMap().mapValues { it.value.wrap() }
    }

    /**
     *  will return all address book contacts, most recently seen first
     *  emits again whenever the computed data finishes calculating
     */
    fun contactsObservable(): Observable<out List<MyMeContactWrapper>> {
        return getComputedDataReady().observeOn(Schedulers.computation())
            .map {
                db.faces.addressBook.query.apply {
                    sortDescendingByKey {
                        // People never seen sort as 0, which places them after everyone with a
                        // timestamp.
                        it.wrap().timestampLastSeen ?: 0
                    }
                }.returnAsList.map { it.wrap() }
            }
    }

    /**
     *  will return all unrecognized people as an observable
     *  emits an event when the unrecognized people change
     */
    fun unrecognizedObservable(): Observable<out List<PersonInterface>> {
        return db.computedData.people.getUnrecognizedAsObservable().map { it.values.toList() }
    }

    /**
     * Gets all of the persons which were seen in the last week,
     * are not part of an editable group
     * and are not part of an active Google Drive group
     */
    fun getContactsNeedsGroupingSuggestions(): LiveData<out List<PersonInterface>> =
        getComputedDataReady().observeOn(Schedulers.computation())
            .map {
                // 7 * 86,400,000 ms = 604,800,000 ms, which still fits in Int before subtraction.
                val weekEarlier = System.currentTimeMillis().minus(7 * 86400000) // 1 week earlier

                db.faces.addressBook.query.apply {
                    // People never seen are excluded here, so the fallback 0 below only satisfies
                    // the type.
                    whereNullable({
                        it.wrap().timestampLastSeen
                    }, {
                        isNotNull()
                    })
                    // last seen within the last week
                    whereLong({
                        it.wrap().timestampLastSeen ?: 0
                    }, {
                        isEqualToOrBiggerThen(weekEarlier)
                    })
                    // Face is not part of an editable group
                    whereCollection({ person ->
                        repo.groups.allContainingPerson(person.id).filter { it.isEditable }
                    }) {
                        // A person in any editable group is excluded, even if they are also in
                        // non-editable ones.
                        isEmpty()
                    }
                    // Not group from google
                    whereCollection({ person ->
                        repo.groups.allContainingPerson(person.id)
                            .mapNotNull { repo.external.get(it.id) }
                            .filter { it.isActive }
                            .filter { it.source == ExternalTagSource.GoogleDrive }
                    }) {
                        isEmpty()
                    }
                }.returnAsList.map { it.wrap() }
            }
            .toLiveData()

    /**
     * startWith makes the first emission immediate, so subscribers get a list before any
     * recalculation finishes. Every later emission follows a finished calculation.
     */
    private fun getComputedDataReady(): Observable<Unit> =
        db.computedData.finishedCalculating.startWith(Unit)

    private fun queryPeople(): QueryBuilder<MyMeContact> =
        db.faces.addressBook.queryBuilder()


    fun contactIdForImageId(imageId: String): String? {
        return db.faces.imageToContactMapping.get(imageId)
    }

    fun contactForImageId(imageId: String): PersonInterface? {
        val contactId = contactIdForImageId(imageId)
        return if (contactId != null) {
            getContact(contactId)
        } else {
            // Only an unmapped image is logged. A mapped id with no address-book contact also
            // returns null, without a log entry.
            logger.warning("imageId $imageId with no contact id")
            null
        }
    }

    fun randomImageIdForPerson(personId: String): String? {
        return db.faces.imageToContactMapping.query.apply {
            // The mapping is keyed by image id, so this filters on values and returns the first
            // matching image key. It returns null when the person has no images.
            `where`({ it }, {
                isEqualTo(personId)
            })
        }.returnAsMap.keys.firstOrNull()
    }


    fun isRecognized(contactId: String): Boolean {
        return getContact(contactId) != null
    }

    fun linkAndroidContact(
        personId: String,
        contactBaseData: PhoneContactBaseData,
        callback: ((success: Boolean) -> Unit)?
    ): Unit {
        get(personId)
            .linkAndroidContact(
                contactBaseData.contactSourceIdString.replace("!", ""),
                contactBaseData,
                if (contactBaseData.imageUri != null) "user_" + personId + "_" + UUID.randomUUID() + ".jpg" else null,
                PhoneContactsHelper.convertImageUriToInputBitmap(contactBaseData.imageUri),
                callback
            )

    }

    fun getMergingSuggestions(): Single<List<SuggestionData>> {
        return MergingSuggestionsLogic.getMergingSuggestions()
    }

    /**
     * Get nearly identical/similar suggestions
     */
    fun similarPeople(
        personId: String,
        strict: Boolean = false
    ): Single<List<PersonInterface>> {
        val itemPerson = get(personId)
        return SimilarPeopleLogic.getSimilarSuggestionsForPerson(itemPerson, strict)
    }

    fun namingSuggestions(personId: String): Single<List<ContactNamingSuggestion>> =
        SimilarPeopleLogic.getNamingSuggestionsForPerson(get(personId))

    /**
     * This will return an observable of people who have disabled notifications
     */
    fun getDisabledPeopleNotificationObservable(): Observable<List<PersonInterface>> {
        return queryPeople().apply {
            applyFiltering {
                where { it.wrap().realtimeNotificationsEnabled }.isEqualTo(false)
            }
        }.returnAsObservableOfList().map { it.map { it.wrap() } }
    }

    /**
     * This will disable realtime notifications for a list of people
     */
    fun setDisablePeopleNotification(peopleIds: List<String>) {
        JalmetiaDatabase.session().let { session ->
            peopleIds.forEach { id ->
                session.update(db.faces.addressBook, id) {
                    it.setRealtimeNotification(false)
                }
            }
            // All updates are committed together in one session. An empty id list commits no
            // changes.
            session.commit()
        }
    }

    data class PersonInFrontOfYou(
        val person: PersonInterface,
        val similarPeopleIds: Set<String>
    )

    /**
     * This will get an observable which you can subscribe to receive [PersonInFrontOfYou] when it occurs
     */
    fun peopleInFrontOfYouEvents(): Observable<PersonInFrontOfYou> {
        val subject = PublishSubject.create<PersonInFrontOfYou>()
        val pifoyObserver = object : Observer {
            override fun update(o: java.util.Observable?, arg: Any?) {
                // Notifications of other types reach the same observer and are ignored here.
                if (arg !is ARMPersonInFrontOfYouEvent) return
                // if the person id is available in the address book - use it, otherwise use the event's one
                val mymeContact = db.faces.addressBook.get(arg.person.id) ?: arg.person
                subject.onNext(
                    PersonInFrontOfYou(
                        mymeContact.wrap(), arg.similarPeople?.toSet()
                            ?: emptySet()
                    )
                )
            }
        }
        /**
         * Each call builds its own subject. The observer is registered only while subscribed, and
         * doFinally unregisters it on dispose, completion or error. Events raised before
         * subscribing are not replayed.
         */
        return subject
            .doOnSubscribe {
                ControlLogic.getInstance().registerNotifyObserver(pifoyObserver)
            }
            .doFinally {
                ControlLogic.getInstance().unregisterNotifyObserver(pifoyObserver)
            }
    }

    fun peopleInFrontOfYouEventsAfterSync(): Observable<PersonInFrontOfYou> {
        return peopleInFrontOfYouEvents()
            .doOnNext {
                logger.verbose("will request sync after PersonInFrontOfYou event")
            }
            .doOnNext {
                // The sync is requested before finishedSync is watched, one request per event.
                JalmetiaDatabase.sync(db.faces.docName)
            }
            .switchMap { event ->
                db.faces.finishedSync.take(1).timeout(10, TimeUnit.SECONDS)
                    .map {
                        // get the suggested person from db - maybe we since found his name...
                        val su = repo.people.getContact(event.person.id)
                        // if he does not have an updated value in db - keep the old one
                        event.copy(person = su ?: event.person)
                    }
                    .onErrorReturn { error ->
                        if (error is TimeoutException) {
                            event
                        } else throw error
                    }
            }

    }

    /**
     * LATEST keeps only the newest value when the LiveData side cannot keep up, so intermediate
     * lists may be skipped.
     */
    private fun <T> Observable<T>.toLiveData(): LiveData<T> =
        LiveDataReactiveStreams.fromPublisher(this.toFlowable(BackpressureStrategy.LATEST))


}
