/*
 * Derives per-person views from the faces database in `db`: face ids grouped per contact with the
 * newest first, unrecognized persons whose mapped contact is absent from the address book, the
 * android contact source ids attached to address book entries, and counts of how often two
 * persons' face appearances overlap in time. Each calculate method rebuilds its result from the
 * database and replaces the stored field. The unrecognized and overlap results are also pushed to
 * BehaviorSubjects, so new subscribers get the latest value. Getters return only null or empty
 * results until the matching calculate method has run.
 */
package com.jalmetia.logic_myme.computedData

import com.interfaces.extensions.toArrayList
import com.syroza.logger
import com.jalmetia.db.Container
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper
import com.jalmetia.logic_myme.repository.interfaces.faces.FaceInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.faces.wrap
import com.jalmetia.logic_myme.repository.models.faces.wrapAsFace
import com.jalmetia.logic_myme.repository.models.faces.wrapAsUnrecognized
import com.jalmetia.syncDocs.faces.MyMeFace
import com.jalmetia.syncDocs.faces.OriginEnum
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

class ComputedPersonData {

    /**
     * Re-queried on every access, so the default arguments of calculateMeetingsForPerson read
     * fresh data on each call.
     */
    private val facesFromDb: List<MyMeFace>
        get() = db.faces.faceStream.queryBuilder().returnAsList()

    private val imageToContactFromDb: Container<String>
        get() = db.faces.imageToContactMapping

    private var meetingsByPerson: Map<String, ArrayList<String>> = mapOf()
    fun calculateMeetingsForPerson(faces: List<MyMeFace> = facesFromDb, imageToContact: Container<String> = imageToContactFromDb) {

        // A LinkedHashMap keeps contacts in the order their first face was met; faces whose image
        // has no mapping all share one fallback key.
        val map = LinkedHashMap<String, ArrayList<MyMeFace>>()
        logger.verbose("Iterating faces values")
        faces.forEach { face ->

            val key = imageToContact[face.imageId] ?: ""

            val thisEntry = map[key]
            if (thisEntry != null) {
                thisEntry.add(face)
            } else {
                map[key] = arrayListOf(face)
            }
        }
        logger.verbose("Faces values iteration completed")

        // Sorting newest first means face timestamps 5, 9, 7 give ids in the order of 9, 7, 5.
        val resultIdsByContactId = map.entries.map { (contactId, faces) ->

            faces.sortByDescending { it.timestamp }

            val result = faces.map { face ->
                face.id
            }

            Pair(contactId, result.toArrayList())
        }

        // The whole map is replaced, so contacts that no longer have faces disappear.
        meetingsByPerson = resultIdsByContactId.toMap()
    }

    /**
     * Null for an id with no faces, or before calculateMeetingsForPerson has run.
     */
    fun getSortedMeetings(id: String): List<String>? {
        return meetingsByPerson[id]
    }


    /*

    Myme contacts

     */

    /**
     * @desc represents unrecognized persons computed from database of stored faces
     */
    private val _unrecognizedAsObservable = BehaviorSubject.create<Map<String, PersonInterface>>()
    private var _unrecognized = mutableMapOf<String, PersonInterface>()


    fun getUnrecognizedAsObservable(): Observable<Map<String, PersonInterface>> {
        return _unrecognizedAsObservable
    }

    fun getUnrecognized(): Map<String, PersonInterface> {
        return _unrecognized
    }

    fun calculateUnrecognized() {

        _unrecognized = db.faces.faceStream.query.let { query ->

            /*

            Faces mapped to a contact that is not in the address book
             */
            query.sortDescendingByKey { it.timestamp }
            // The non-null condition is added before the string condition, whose lambda uses !!
            // and would throw for an image with no mapping if it were evaluated on it.
            query.whereNullable({ queryGetFaceToContactMapping(it.imageId) }, { isNotNull() })
            query.whereStr({ queryGetFaceToContactMapping(it.imageId)!! }, { isNotIn(queryAddressBook().keys) })

            query.returnAsList

        }.mapNotNull { myMeFace ->
            /*

            Get the PersonInterface
             */
            val personId = queryGetFaceToContactMapping(myMeFace.imageId)
            // The mapping is read again here, and faces whose mapping is absent at this point are
            // dropped; if several faces yield the same person id, toMap keeps the later one in the
            // list.
            if (personId != null) {
                val person = NewInstances.myMeContact(personId, myMeFace.imageId, origin = OriginEnum.user).wrapAsUnrecognized() as PersonInterface
                (person.id to person)
            } else {
                null
            }
        }.toMap().toMutableMap()

        // Emits the new map so observers of getUnrecognizedAsObservable see each recalculation.
        _unrecognizedAsObservable.onNext(_unrecognized)
    }

    /*

    Extra android contacts
     */

    /**
     * @desc represents android contacts ids attached to contacts
     */
    var attachedAndroidContacts = setOf<String>()
        private set

    /**
     * Keeps updating attachedAndroidContacts on each emission until the caller disposes the bag;
     * every call adds another subscription.
     */
    fun calculateAndroidContacts(bag: CompositeDisposable) {
        db.faces.addressBook.queryBuilder().let { queryBuilder ->
            queryBuilder.applyFiltering { wherePossibleNull { it.wrap().androidContact }.isNotNull() }

            // Null and empty strings are filtered out first, so the following !! cannot fail.
            queryBuilder.returnAsObservableOfList().map { list ->
                list.map { it.wrap() }
                        .filter { !it.androidContact.isNullOrEmpty() }
                        .map { it.androidContact!! }

            }.subscribe { phoneContactsList ->
                logger.verbose("Updating attached android contacts")

                // One androidContact string can hold several source ids; they are flattened and
                // duplicates removed.
                attachedAndroidContacts = phoneContactsList.map { phoneContactsString ->
                    PhoneContactsHelper.sourceIdsFromString(phoneContactsString)
                }.flatMap { it }.toSet()

                logger.verbose("Attached android contacts updated")
            }
        }.disposedBy(bag = bag)
    }

    /*

    Relations between persons seen together:
    person id -> (other person id -> number of overlapping appearances)
     */
    private var _mostlySeenByPerson = mutableMapOf<String, MutableMap<String, Int>>()
    private val _mostlySeenByPersonObservable = BehaviorSubject.create<Map<String, Map<String, Int>>>()

    val mostlySeenByPersonObservable: Observable<Map<String, Map<String, Int>>>
        get() = _mostlySeenByPersonObservable

    /**
     * Walks faces in ascending timestamp order while acc holds earlier faces that may still
     * overlap; each pair where the current face starts or ends inside an earlier face's interval
     * is counted for both persons.
     */
    fun calculateMostlySeenWithMap() {

        val tempAccum = mutableMapOf<String, MutableMap<String, Int>>()
        val faces = db.faces.faceStream.query.returnAsMap.toMutableMap()
        faces.entries
                .sortedBy { it.value.timestamp * 1000L }
                .fold(initial = mutableListOf<FaceInterface>()) { acc, (_, current) ->

                    val currentFace = current.wrapAsFace()
                    // Iterates a copy because prev may be removed from acc inside the loop.
                    acc.toList().forEach { prev ->

                        /*

                        Make sure the previous person has an entry
                         */
                        if (tempAccum[prev.personId] == null) {
                            // Creates an entry for every earlier person, so updateEntries can use
                            // !! on map[value].
                            tempAccum[prev.personId] = mutableMapOf()
                        }

                        /*

                         Start of the current face is outside the previous face
                         */
                        if (prev.timestamp * 1000L > currentFace.timestamp * 1000L ||
                                (prev.timestamp + prev.duration) * 1000L < currentFace.timestamp * 1000L) {

                            // Since faces come sorted, the current start is never before prev's
                            // start, so removal happens once prev has ended before the current
                            // face starts. Example: prev at 10 for 5 covers 10 to 15; a face at 12
                            // is counted, while a face at 20 removes prev.
                            if (prev.timestamp * 1000L > (currentFace.timestamp + currentFace.duration) * 1000L ||
                                    (prev.timestamp + prev.duration) * 1000L < (currentFace.timestamp + currentFace.duration) * 1000L) {

                                acc.remove(prev)

                            } else {
                                updateEntries(tempAccum, currentFace.personId, prev.personId)
                            }

                        } else {
                            updateEntries(tempAccum, currentFace.personId, prev.personId)
                        }
                    }

                    acc.add(currentFace)
                    acc
                }

        _mostlySeenByPerson = tempAccum.filter { (id, relationsById) ->

            val hasAtLeastOneRelation = relationsById.any { (otherId, frequency) ->
                frequency > 0
            }

            hasAtLeastOneRelation
        }.toMutableMap()

        _mostlySeenByPersonObservable.onNext(_mostlySeenByPerson)
    }

    /**
     * Increments the count symmetrically in both persons' maps and ignores a person paired with
     * themselves; value must already have an entry.
     */
    private fun updateEntries(map: MutableMap<String, MutableMap<String, Int>>, key: String, value: String) {
        if (key == value) return

        if (map[key] != null) {
            val existingFreq = map[key]!![value]
            map[key]!![value] = if (existingFreq != null) {
                existingFreq + 1
            } else {
                1
            }
        } else {
            map[key] = mutableMapOf(value to 1)
        }

        val existingFreq2 = map[value]!![key]
        if (existingFreq2 != null) {
            map[value]!![key] = existingFreq2 + 1
        } else {
            map[value]!![key] = 1
        }
    }


    private fun queryGetFaceToContactMapping(imageId: String): String? {
        return db.faces.imageToContactMapping[imageId]
    }

    /**
     * Each stored address book entry is wrapped so callers get PersonInterface values keyed as in
     * storage.
     */
    private fun queryAddressBook(): Map<String, PersonInterface> {
        return db.faces.addressBook.queryBuilder().returnAsMap()
                .mapValues { (_, storable) -> storable.wrap() }
    }

}
