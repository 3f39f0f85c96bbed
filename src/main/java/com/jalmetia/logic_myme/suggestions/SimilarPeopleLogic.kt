/*
 * Supplies people similar to a given person and candidate names for that person, caching each
 * person's suggested ids in SharedPreferences. init must run first, because it binds the
 * preferences and subscribes to people events whose similar ids are stored as they arrive. When
 * HandshakeLogic reports a connection, the ids come from the remote API, which also refreshes the
 * cache; otherwise the cached ids are used. Ids are resolved through repo.people and kept only if
 * SuggestionsLogic accepts them. Naming suggestions then append names tagged "name" from text
 * records near the person's last-seen time.
 */
package com.jalmetia.logic_myme.suggestions

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.interfaces.extensions.spWithName
import com.interfaces.extensions.toArrayList
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.syncDocs.text.MyMeTextRecord
import com.jalmetia.syncDocs.text.TextData
import com.android.volley.Response
import com.syroza.getLogger
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.SingleSubject

object SimilarPeopleLogic {

    /**
     * Assigned only in init; any read, save or offline lookup before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sp :SharedPreferences

    fun init(context: Context, bag: CompositeDisposable) {

        sp = context.spWithName("similar_shared_preferences")

        // Each event replaces that person's stored list, and the subscription lives until the bag
        // is disposed.
        repo.people.peopleInFrontOfYouEvents()
                .subscribe {
                    this.saveSuggestionsForPerson(it.person.id, it.similarPeopleIds)
                }
                .disposedBy(bag)
    }

    /**
     * Offline, this returns an already-completed Single built from the cache. Both paths drop ids
     * that mapSuggestion rejects.
     */
    fun getSimilarSuggestionsForPerson(person: PersonInterface, forceInternet: Boolean): Single<List<PersonInterface>> {

        if (HandshakeLogic.isConnected()) {

            return fetchMyMeSuggestions(person, forceInternet)
                    .map { it.mapNotNull { mapSuggestion(person, it) } }
        }
        else {

            val subj = SingleSubject.create<List<PersonInterface>>()

            val stored = getSavedMyMeSuggestionsForPerson(person.id)

            val suggestions = stored.mapNotNull { mapSuggestion(person, it) }

            subj.onSuccess(suggestions)

            return subj
        }
    }

    /**
     * The result lists people first and text-record names after them. The online path never forces
     * a refresh.
     */
    fun getNamingSuggestionsForPerson(person: PersonInterface): Single<List<ContactNamingSuggestion>> {

        if (HandshakeLogic.isConnected()) {

            return fetchMyMeSuggestions(person, false)
                    .map { mymeResponse ->

                        return@map mutableListOf<ContactNamingSuggestion>().apply {

                            val myme = mymeResponse.mapNotNull {
                                mapSuggestion(person, it)?.let {
                                    ContactNamingSuggestion(it, NamePickerSource.mymeContacts)
                                }
                            }

                            addAll(myme)
                            addAll(getBizCardsSuggestions(person))
                        }
                    }
        }
        else {

            val subj = SingleSubject.create<List<ContactNamingSuggestion>>()

            val stored = getSavedMyMeSuggestionsForPerson(person.id).mapNotNull {
                mapSuggestion(person, it)?.let {
                    ContactNamingSuggestion(it, NamePickerSource.mymeContacts)
                }
            }

            val suggestions = stored.toMutableList().apply { addAll(getBizCardsSuggestions(person)) }

            subj.onSuccess(suggestions)

            return subj
        }
    }

    /**
     * Bridges the Volley callbacks into a Single. A non-null body is cached before it is emitted,
     * and a null body becomes an error.
     */
    @SuppressLint("CheckResult")
    private fun fetchMyMeSuggestions(pi: PersonInterface, force: Boolean): Single<List<String>> {

        val subj = SingleSubject.create<List<String>>()

        ControlLogic.getInstance().getApi().imageSimilarPeopleGet(
                pi.profileImage,
                force,
                15,
                Response.Listener<List<String>> {

                    it?.let {
                        saveSuggestionsForPerson(pi.id, it)
                        subj.onSuccess(it)
                    } ?: run {
                        getLogger().error("got null from myme. api call: imageSimilarPeopleGet")
                        subj.onError(RuntimeException())
                    }
                },
                Response.ErrorListener { error ->
                    getLogger().warning("getSimilarPeople() imageId-" + pi.profileImage, error)
                    subj.onError(error)
                }
        )

        return subj
    }

    /**
     * The window starts 10 minutes before last-seen and ends 12 hours after that start. For
     * example, lastSeen 1,000,000 ms gives 400,000 to 43,600,000 ms, which the query compares as
     * 400 to 43,600 seconds. With no last-seen time, the result is empty.
     */
    fun getBizCardsSuggestions(pi : PersonInterface) : List<ContactNamingSuggestion> {
        pi.timestampLastSeen.let { nullableTimeStamp ->
            if (nullableTimeStamp != null) {
                val startMs = nullableTimeStamp - 1000 * 60 * 10
                val endMs = startMs + 1000 * 60 * 60 * 12

                val textRecords = db.text.textStream.query.apply {
                    whereLong({ it.timestamp }) { isEqualToOrBiggerThen(startMs / 1000) }
                    whereLong({ it.timestamp + it.duration }) { isSmallerThanOrEqualTo(endMs / 1000) }
                }.returnAsList

                // Ordering every name by textQuality, highest first, lets the de-duplication below
                // keep the best-scored entry for each spelling.
                val records = textRecords.sortedBy { it.timestamp }
                        .asSequence()
                        .flatMap {
                            it.text.asSequence().filter {
                                it.value.tag == "name"
                            }.map { it.value }.asSequence()
                        }.sortedByDescending {
                            it.textQuality
                        }.toList().toArrayList()

                // Need this to determine which card each data came from
                val mapBack = textRecords.fold(mutableMapOf<TextData, MyMeTextRecord>()) { acc, textRec ->
                    acc.apply {
                        // If the same TextData appears in several records, the record that comes
                        // later in textRecords overwrites the earlier one.
                        putAll(textRec.text.asSequence().filter
                        { it.value.tag == "name" }
                                .map { it.value }.asSequence().map { it to textRec })
                    }
                }

                // Keeps only the first TextData for each distinct text string. For example, "Ann"
                // at quality 0.9 and again at 0.5 leaves only the 0.9 entry.
                val trimmed = records.fold(Pair(mutableListOf<String>(), mutableListOf<TextData>())) { acc, rec ->
                    if (!acc.first.contains(rec.text)) {
                        acc.first += rec.text
                        acc.second += rec
                    }
                    acc
                }

                val ret = trimmed
                        .second
                        .map {
                            // Only the text and its source record are filled; the other string
                            // fields are empty.
                            ContactNamingSuggestion("", it.text, "", mapBack.get(it), NamePickerSource.mymeText)

                        }.toArrayList()
                return ret
            } else return emptyList()
        }
    }

    /**
     * Loads all stored entries, updates or appends this person's entry, then rewrites the whole
     * collection under one key, so the last save wins.
     */
    fun saveSuggestionsForPerson(personId: String, suggestedPeople: Collection<String>) {

        val suggestions: MutableList<SimilarPeopleForPerson> = mutableListOf()
        suggestions += getListFromSp(personId).suggestions

        val person = suggestions.find { it.id == personId }

        if (person != null) {
            person.similarList = suggestedPeople.toList()
        }
        else {
            suggestions.add(SimilarPeopleForPerson(personId, suggestedPeople.toList()))
        }

        saveListInSp(AllSimilarSuggestions(suggestions))
    }

    private fun getSavedMyMeSuggestionsForPerson(id: String): List<String> {

        // A person with no stored entry yields an empty list.
        return getListFromSp(id).suggestions.find { it.id == id }?.similarList.orEmpty()
    }

    /**
     * SharedPreferences.apply updates memory at once and writes to disk asynchronously.
     */
    private fun saveListInSp(similarPeopleList: Any) {
        sp.edit()
                .apply {
                    putString("Unrecognized.suggestions", Gson().toJson(similarPeopleList))
                }
                .apply()
    }

    private fun getListFromSp(id: String): AllSimilarSuggestions {

        // Gson returns null for a missing or empty stored string, so the first read falls back to
        // a single entry for the requested id.
        return Gson().fromJson(sp.getString("Unrecognized.suggestions", ""), AllSimilarSuggestions::class.java) ?:
        AllSimilarSuggestions(listOf(SimilarPeopleForPerson(id, listOf(""))))
    }

    fun mapSuggestion(pi: PersonInterface, sugId: String): PersonInterface? {

        // Returns null when SuggestionsLogic.validateSuggestion rejects the looked-up person.
        return repo.people.get(sugId).takeIf { SuggestionsLogic.validateSuggestion(pi, it) }
    }
}
