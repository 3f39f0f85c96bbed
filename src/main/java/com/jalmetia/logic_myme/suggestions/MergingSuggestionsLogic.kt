package com.jalmetia.logic_myme.suggestions

import com.android.volley.Response
import com.android.volley.VolleyError
import com.syroza.getLogger
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.db.dataClasses.PersonSummaryData
import com.jalmetia.logic_myme.repository.getRepo
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.rest.model.MyMeMergingSuggestion
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * Gets the merging suggestions from the phone.
 */
object MergingSuggestionsLogic {

	private val repo get() = getRepo()

	/**
	 * get single of list of all merge suggestions, once connected.
	 */
	fun getMergingSuggestions(): Single<List<SuggestionData>> {
		// Fetches once, on the first true connection value; if the stream completes before that,
		// the Single errors.
		return HandshakeLogic.isConnectedRx()
				.filter { it }
				.take(1)
				.switchMap { fetchSuggestions().toObservable() }
				.firstOrError()
	}

	/**
	 * Issue the network call that will get the merging suggestions list from the phone.
	 */
	private fun fetchSuggestions() : Single<List<SuggestionData>> {
		// Bridges the Volley listeners to a Single; the request is sent when this method runs.
		val subject = SingleSubject.create<List<SuggestionData>>()

		ControlLogic.getInstance().api
				.contactsMergingSuggestionGet(Response.Listener { res ->
					val mergingList = res.mapNotNull { mapSuggestion(it) }
					subject.onSuccess(mergingList)
				}, Response.ErrorListener { err: VolleyError ->
					getLogger().warning("can't fetch merging suggestions.", err)
					subject.onError(err)
				})
		return subject
	}

	/**
	 * Will map a MyMeMergingSuggestion received from the phone to a SuggestionData. If the item will map to an invalid
	 * SuggestionData will return null.
	 */
	internal fun mapSuggestion(suggestion: MyMeMergingSuggestion):SuggestionData? {
		val orig = getContact(suggestion.stand)
		if (orig == null) {
			getLogger().debug("merge item data is invalid .personId -" + suggestion.stand)
			return null
		}

		// Staged contact id lookup comes first; the staged image is only tried when that finds no
		// person.
		val mergingTo = getPerson(suggestion.stagedContact)
				?:
		//if we did not find person by id try to find by image
				getPersonByImage(suggestion.stagedImage)

		if (mergingTo == null) {
			getLogger().debug("merge item data is invalid .personId -" + suggestion.stagedContact + ". img id is " + suggestion.stagedImage + " ")
			return null
		}

		// Pairs rejected by SuggestionsLogic are dropped too.
		if (!SuggestionsLogic.validateSuggestion(orig, mergingTo)) return null

		val data = SuggestionData(PersonSummaryData.build(orig),
		                          PersonSummaryData.build(mergingTo))
		return data
	}

	private fun getContact(s: String?): PersonInterface? = if (s == null) null
	else repo.people.getContact(s)

	private fun getPerson(s: String?): PersonInterface? = if (s == null) null
	else repo.people.getExistingPerson(s)

	/**
	 * Null at either step means no match.
	 */
	private fun getPersonByImage(s: String?): PersonInterface? {
		if (s == null) return null
		val id = repo.people.contactIdForImageId(s)
		if (id == null) return null
		return repo.people[id]
	}

}
