/*
 * Shows the current merge suggestion from an activity-scoped view model as two cards, and sends
 * the yes, no and maybe taps back to that view model. The root view starts hidden. It fades in
 * when a suggestion arrives and slides up out of sight when the view model posts null. A
 * merge-directions request from the view model opens a confirmation dialog, and confirming it
 * calls mergeTwoContacts on the same view model.
 */
package com.jalmetia.myme.v6.activities.me.meMergingSuggestions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.suggestions.MergeActions
import com.jalmetia.logic_myme.suggestions.SuggestionData
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.MergeCard

class MeMergingSuggestionFragment : Fragment() {
    lateinit var rootView: View
    lateinit var viewModel: MeMergingSuggestionsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        rootView = inflater.inflate(R.layout.fragment_me_merging_suggestion, container, false)
        // The view model is scoped to the activity, so anything else in that activity that asks
        // for it gets the same suggestion list and state.
        viewModel = ViewModelProviders.of(requireActivity()).get(MeMergingSuggestionsViewModel::class.java)
        // A null value means no suggestion is left, so the panel is hidden.
        viewModel.currentSuggestion.observe(this, Observer<SuggestionData> {
            if (it != null) {
                setNextSuggestion(it)
            } else {
                setNextSuggestion(null)
            }
        })
        viewModel.onMergeDirectionsRequest.observe(this,
            Observer<SuggestionData> { this.displayMergeDirectionsDialog(it) })
        // The view starts GONE so that the first suggestion passes the visibility guard in
        // displayRoot and plays the fade-in.
        rootView.visibility = View.GONE
        rootView.findViewById<Button>(R.id.yes_btn).setOnClickListener { handleMergeAction(MergeActions.MERGE) }
        rootView.findViewById<Button>(R.id.no_btn).setOnClickListener { handleMergeAction(MergeActions.UNMERGE) }
        rootView.findViewById<Button>(R.id.maybe_btn).setOnClickListener { handleMergeAction(MergeActions.MAYBE) }

        return rootView
    }

    private fun handleMergeAction(actions: MergeActions) {
        viewModel.handleMergeAction(actions)
    }

    private fun setNextSuggestion(data: SuggestionData?) {
        if (data != null) {
            displayRoot(true)
            (rootView.findViewById<MergeCard>(R.id.first_merge_details)).setData(data.stand)
            rootView.findViewById<MergeCard>(R.id.second_merge_details).setData(data.staged)
        }
        else {
            displayRoot(false)
        }
    }

    private fun displayRoot(display: Boolean) {
        // These guards turn repeated calls into no-ops, so a new suggestion on a visible panel
        // only swaps the card data and does not replay the animation.
        if (display && rootView.visibility == View.VISIBLE) return
        if (!display && rootView.visibility == View.GONE) return

        if (!display) {
            // Hiding slides the view up by its own height while fading it out over 300 ms. For
            // example, a height of 200 moves it to -200. The end action restores the offset and
            // then sets GONE.
            rootView.animate().translationY(-1 * rootView.height.toFloat()).alpha(0f).setDuration(300)
                .withEndAction {
                    rootView.animate().translationY(0f)
                    rootView.visibility = View.GONE
            }
        }
        else {
            // init animation
            rootView.visibility = View.VISIBLE
            // Alpha is reset to 0 so the fade-in starts from transparent, even after a previous
            // hide left it there.
            rootView.alpha = 0f
            rootView.animate().alpha(1.0f).duration = 300
        }
    }

    private fun displayMergeDirectionsDialog(suggestionData: SuggestionData) {
        // Confirming runs mergeTwoContacts. Cancelling does nothing, so the same suggestion stays
        // current.
        Dialogs.showConfirmationDialog(requireContext(),
            lifecycle,
            getString(R.string.merge_contact ), positiveText = getString(R.string.merge),
            confirmButtonColor = R.color.red, confirm = { viewModel.mergeTwoContacts() }, cancel = { })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
