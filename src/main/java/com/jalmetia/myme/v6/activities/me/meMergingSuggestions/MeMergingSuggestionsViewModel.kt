/*
 * Holds the merging suggestions from the repository and publishes the head of that list as the
 * current suggestion. Each action on the current suggestion runs in a coroutine that loads both
 * people. A merge of two recognized people is not applied there; it is posted as a
 * merge-directions request, and the UI's confirmation then calls mergeTwoContacts. Any applied
 * action first claims the suggestion and then drops the head of the list, which publishes the next
 * one. The synchronized methods serialize access to the list and to the claim.
 */
package com.jalmetia.myme.v6.activities.me.meMergingSuggestions

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syroza.logger
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.suggestions.MergeActions
import com.jalmetia.logic_myme.suggestions.MergePersonData
import com.jalmetia.logic_myme.suggestions.SuggestionData
import com.jalmetia.logic_myme.suggestions.SuggestionsLogic
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MeMergingSuggestionsViewModel: ViewModel() {
    private var suggestionsList: List<SuggestionData> = emptyList()
    /**
     * This is the last suggestion claimed, compared by identity. It stops the same suggestion
     * object from being applied twice.
     */
    private var handledSuggestion: SuggestionData? = null
    val currentSuggestion = MutableLiveData<SuggestionData>()
    val onMergeDirectionsRequest = MutableLiveData<SuggestionData>()
    private val bag = CompositeDisposable()

    init {
        // Each emission replaces the whole list. An error yields an empty list, which publishes
        // null and hides the UI.
        repo.people.getMergingSuggestions().subscribe({ updateList(it) }, { updateList(listOf()) }).disposedBy(bag)
    }

    @Synchronized
    private fun updateList(list: List<SuggestionData>) {
        suggestionsList = list
        // postValue is used because this method is called from the subscription and from
        // coroutines. An empty list posts null.
        currentSuggestion.postValue(suggestionsList.firstOrNull())
    }

    @Synchronized
    private fun claimSuggestion(suggestion: SuggestionData): Boolean {
        // Example: two quick taps on "no" launch two coroutines with the same cur. The first call
        // returns true and applies the action; the second returns false and the tap is skipped.
        if (handledSuggestion === suggestion) return false
        handledSuggestion = suggestion
        return true
    }

    @Synchronized
    private fun finishHandleSuggestion() {
        // Example: a list of [A, B] becomes [B], and B is posted as current.
        updateList(suggestionsList.drop(1))
    }

    fun handleMergeAction(mergeAction: MergeActions) {
        val cur = currentSuggestion.value


        if (cur != null) {
            logger.debug("will invoke db action. staged: ${cur.staged.personId}, stand: ${cur.stand.personId}")
            GlobalScope.launch {
                val staged = repo.people.get(cur.staged.personId)
                val stand = repo.people.get(cur.stand.personId)

                // No claim is made on this branch, so the suggestion stays current while the user
                // confirms. UNMERGE, MAYBE, or MERGE with an unrecognized person are applied
                // directly.
                if (mergeAction == MergeActions.MERGE && staged.isRecognized && stand.isRecognized) {
                    onMergeDirectionsRequest.postValue(cur)
                }
                else if (claimSuggestion(cur)) {
                    SuggestionsLogic.handleMergeAction(
                        MergePersonData(stand, cur.stand.imageId),
                        MergePersonData(staged, cur.staged.imageId), mergeAction
                    )
                    finishHandleSuggestion()
                }
            }
        } else {
            logger.warning("trying to handle a null merge")
        }
    }

    fun mergeTwoContacts() {
        val cur = currentSuggestion.value

        if (cur != null) {
            // These loads run on the caller's thread, not in a coroutine.
            val stand = MergePersonData(repo.people.get(cur.stand.personId), cur.stand.imageId)
            val staged = MergePersonData(repo.people.get(cur.staged.personId), cur.staged.imageId)
            // The claim is checked last, so a pair that cannot be merged is never marked as
            // handled.
            if (stand.person.isRecognized && staged.person.isRecognized && claimSuggestion(cur)) {
                SuggestionsLogic.handleMergeAction(
                    stand,
                    staged, MergeActions.MERGE)
                finishHandleSuggestion()
            } else {
                logger.warning("can only merge 2 contacts")
            }
        } else {
            logger.warning("trying to handle a null merge")
        }
    }

    override fun onCleared() {
        // Disposing ends the subscription, so updateList is not called after the view model is
        // cleared.
        bag.dispose()
    }
}
