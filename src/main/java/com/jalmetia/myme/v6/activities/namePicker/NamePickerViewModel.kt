/*
 * Backs a screen where the user settles the name of the person `personId`: merging with another
 * MyMe contact, linking a phone contact, typing a name, or taking a naming suggestion.
 * `getNamesList` merges three data sources and a filter stream, keeps the latest list from each
 * source in local variables, and rebuilds one headed, filtered list on the UI thread on every
 * emission. Each action sets `onActionStarted` at once, then posts `onActionCompleted` from the
 * repository callback. Subscriptions go into the caller's `bag`, which the shown code never
 * clears.
 */
package com.jalmetia.myme.v6.activities.namePicker

import android.app.Application
import android.text.format.DateUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalmetia.logic_myme.db.dataClasses.ContactData
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper
import com.jalmetia.logic_myme.repository.getAlphabeticSection
import com.jalmetia.logic_myme.repository.getRepo
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.logic_myme.suggestions.ContactNamingSuggestion
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.runOnUiThread
import com.jalmetia.syncDocs.text.MyMeTextRecord
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NamePickerViewModel(val personId: String, private val app: Application, private val bag: CompositeDisposable) : AndroidViewModel(app) {

	/**
	 * Set with `value`, so the action methods must be called on the main thread.
	 */
	val onActionStarted = MutableLiveData<Unit>()
	/**
	 * Carries an id when an action finishes: `personId`, or `selectedId` after a merge.
	 */
	val onActionCompleted = MutableLiveData<String>()
	/**
	 * False while any source list is still missing, true once all three have emitted.
	 */
	val onLoadingCompleted = MutableLiveData<Boolean>()
	private val otherSectionTitle = "Other"

	fun getNamesList(filter: Observable<String>): LiveData<List<NamePickerItem>> {
		onLoadingCompleted.postValue(false)
		var namesList: List<NamePickerItem>? = null
		var mymeNamesList: List<NamePickerItem>? = null
		var suggestedNamesList: List<NamePickerItem>? = null
		val namesLiveData = MutableLiveData<List<NamePickerItem>>()

		// The `startWith` empty list makes `mymeNamesList` non-null at once, so phone contacts can
		// show before MyMe contacts arrive.
		val mymeNameListObs = getAvailableContacts()
			.subscribeOn(Schedulers.computation())
			.doOnNext { mymeNamesList = it.toMutableList() }

		val suggestedNameListObs = getNamingSuggestions()
			.subscribeOn(Schedulers.computation())
			.doOnNext { suggestedNamesList = it.toMutableList() }

		// Any emission from any source, including each new filter value, triggers a full rebuild;
		// the emitted item itself is ignored.
		Observable.merge(
			mymeNameListObs,
			Observable.fromCallable { getAndroidContacts() }
				.subscribeOn(Schedulers.computation())
				.doOnNext { namesList = it.toMutableList() },
			suggestedNameListObs,
			filter
		)
			.observeOn(Schedulers.io())
			.doOnNext { updateLoaderVisibility(namesList, mymeNamesList, suggestedNamesList) }
			.doOnNext {
				runOnUiThread {
					// MyMe contacts and phone contacts are shown together, sorted by name
					val allNames = (mymeNamesList?.let { it + (namesList ?: listOf()) } ?: listOf()).sortedBy { it.name }
					val suggestedNames = suggestedNamesList ?: listOf()
					// `blockingFirst("")` subscribes to `filter` again and waits for its first
					// item, or uses "" if it completes empty; for a stream that replays its latest
					// value this is the current text.
					namesLiveData.value = orderNamesList(allNames, suggestedNames, filter.blockingFirst(""))
				}
			}
			.subscribe()
			.let { bag.add(it) }

		if ((namesList?.isNotEmpty() == true) && (namesLiveData.value?.isEmpty() == true)) {
			namesLiveData.value = namesList
		}
		return namesLiveData
	}

	private fun updateLoaderVisibility(
		namesList: List<NamePickerItem>?,
		mymeNamesList: List<NamePickerItem>?,
		suggestedNamesList: List<NamePickerItem>?
	) {
		// True only once all three lists have emitted at least once; the phone list arrives after
		// the single `getAndroidContacts` call returns.
		if ((namesList != null) && (mymeNamesList != null) && (suggestedNamesList != null)) {
			onLoadingCompleted.postValue(true)
		} else {
			onLoadingCompleted.postValue(false)
		}
	}

	private fun orderNamesList(
		namesList: List<NamePickerItem>,
		suggestedNamesList: List<NamePickerItem>,
		filter: String
	): List<NamePickerItem> {

		val orderedList = arrayListOf<NamePickerItem>()

		// Add matching naming suggestions
		val previousSuggestions = suggestedNamesList.filter { it.name?.contains(filter, true) != false }
		if (previousSuggestions.isNotEmpty()) {
			orderedList.add(NamePickerItem.Header(app.getString(R.string.suggestions)))
			orderedList.addAll(previousSuggestions)
		}

		// Add matching contacts grouped by alphabetic section, "Other" last
		val filteredList = namesList.filter { it.name?.contains(filter, true) != false }
		// With no matching contacts, only the suggestions block (possibly empty) is returned.
		if (filteredList.isEmpty()) return orderedList
		filteredList
			.groupBy { it.name?.let { it.getAlphabeticSection(otherSectionTitle) } ?: otherSectionTitle }
			.toSortedMap(compareBy({ it == otherSectionTitle }, { it }))
			.forEach { group ->
				orderedList.add(NamePickerItem.Header(group.key))
				orderedList.addAll(group.value)
			}

		return orderedList
	}

	fun getPersonName(): String? {
		val contact = getRepo().people.getContact(personId)
		return contact?.displayName
	}

	fun getPersonProfileImage(): String {
		val person = getRepo().people.get(personId)
		return person.profileImage
	}

	fun getLastSeen(): String {
		val person = getRepo().people.get(personId)
		return person.timestampLastSeen?.let {
			// Null or negative timestamps both yield "Unknown"; otherwise `DateUtils` gives a
			// relative text such as "5 minutes ago".
			if (it < 0) { "Unknown"} else {
				DateUtils.getRelativeTimeSpanString(it).toString()
			}
		} ?: "Unknown"
	}

	private fun getAvailableContacts(): Observable<List<NamePickerItem>> {
		return getRepo().people.contactsObservable()
			.map<List<NamePickerItem>> { contacts ->
				contacts
					.filter { it.id != personId }
					.map { NamePickerItem.MymeContact(
						ContactData(it.profileImage, it.timestampLastSeen ?: -1L, it.timestampLastSeen?.let { value ->
							DateUtils.getRelativeTimeSpanString(value).toString()
						} ?: "Unknown", it.displayName, it.id)
					) } }
			.startWith(listOf<NamePickerItem>())
	}

	private fun getAndroidContacts(): List<NamePickerItem> {
		val contact = getRepo().people.getContact(personId)
		// A person already linked to an Android contact gets no phone contacts to pick; otherwise
		// phone contacts whose source ids are already attached to a person are dropped.
		val allContacts = if (contact?.androidContact != null) {
			listOf()
		} else {
			PhoneContactsHelper.getAllPhoneContacts()
				.filter { it.contactSourceIds.none { sourceId ->
					db.computedData.people.attachedAndroidContacts.contains(sourceId) }
				}
		}
		return allContacts.map { NamePickerItem.PhoneContact(it) }
	}

	private fun getNamingSuggestions(): Observable<List<NamePickerItem>> {
		return getRepo().people.namingSuggestions(personId)
			.toObservable()
			.map<List<NamePickerItem>> { suggestions -> suggestions.map { NamePickerItem.Suggestion(it) } }
			.startWith(listOf<NamePickerItem>(NamePickerItem.SuggestionDemo(1)))
	}

	fun selectMyMeContact(selectedId: String) {
		onActionStarted.value = Unit
		// Merges the selected person into this one; completion reports `selectedId`, not
		// `personId`.
		getRepo().people.get(personId).merge(getRepo().people.get(selectedId), {
			onActionCompleted.postValue(selectedId)
		})
	}

	fun selectPhoneContact(contactData: PhoneContactBaseData) {
		onActionStarted.value = Unit
		getRepo().people.linkAndroidContact(personId, contactData, {
			onActionCompleted.postValue(personId)
		})
	}

	fun saveName(name: String) {
		onActionStarted.value = Unit
		// `setName` runs inside a coroutine, and its callback hops back to the UI thread before
		// posting.
		GlobalScope.launch {
			getRepo().people.get(personId).setName(name, {
				runOnUiThread {
					onActionCompleted.postValue(personId)
				}
			})
		}
	}

	fun saveFromText(item: ContactNamingSuggestion) {
		onActionStarted.value = Unit
		getRepo().people.get(personId).setName(item.name, {
			// Non-record suggestions complete right after the name is saved; record suggestions
			// complete only after the extra fields are committed below.
			if (item.data !is MyMeTextRecord) onActionCompleted.postValue(personId)
			(item.data as? MyMeTextRecord)?.let { record ->
				val changes = mutableMapOf<EditChanges, List<String>>()

				// Try to find the email with the highest text quality (if exists)
				val emails = record.text.values.filter { it.tag == "email" }
				// The `!!` holds because the list is non-empty; with emails of quality 0.4 and
				// 0.9, only the 0.9 text is kept.
				if (emails.isNotEmpty()) changes[EditChanges.EMAILS] = mutableListOf(emails.maxByOrNull { it.textQuality }!!.text)

				// Try to find the phone with the highest text quality (if exists)
				val phones = record.text.values.filter { it.tag == "phone_number" }
				if (phones.isNotEmpty()) changes[EditChanges.PHONES] = mutableListOf(phones.maxByOrNull { it.textQuality }!!.text)

				// Try to find the company with the highest text quality (if exists)
				val companies = record.text.values.filter { it.tag == "company_name" }
				if (companies.isNotEmpty()) changes[EditChanges.COMPANY_NAME] = mutableListOf(companies.maxByOrNull { it.textQuality }!!.text)

				// Runs even if no tag matched, committing an empty change map.
				getRepo().people.get(personId).commitChanges(changes, {
					onActionCompleted.postValue(personId)
				})
			}
		})
	}

	class Factory(private val personId: String, private val app: Application, private val bag: CompositeDisposable) : ViewModelProvider.Factory {

		@Suppress("UNCHECKED_CAST")
		override fun <T : ViewModel?> create(modelClass: Class<T>): T {
			when {
				// Needed because the view model takes `personId` and `bag` in its constructor; any
				// other requested class throws.
				modelClass.isAssignableFrom(NamePickerViewModel::class.java) -> return NamePickerViewModel(personId, app, bag) as T
				else -> throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, " +
						"I only know how to create 'NamePickerViewModel'!")
			}
		}
	}



}
