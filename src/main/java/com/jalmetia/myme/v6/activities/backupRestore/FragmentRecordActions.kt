/*
 * Shows the merge, overwrite and delete choices for one backup record whose id arrives in the
 * fragment arguments. Fixed texts come from the activity-scoped BackupRestoreViewModel, while
 * recordDetails streams the record into a RecordActionsConsumer that fills date and size and binds
 * the three cards. The subscription lives in bag, which is cleared whenever the view is built or
 * destroyed.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import io.reactivex.disposables.CompositeDisposable

class FragmentRecordActions : Fragment() {

    /**
     * Lazy and scoped to the activity, so both view models are shared with the other backup
     * fragments and must not be read before attachment.
     */
    internal val viewModel
        by lazy { ViewModelProviders.of(requireActivity()).get(BackupRestoreViewModel::class.java) }
    internal val communication
        by lazy { ViewModelProviders.of(requireActivity()).get(CommunicationViewModel::class.java) }

    private val bag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Drops any subscription left from an earlier view before a new one is inflated.
        bag.clear()
        return inflater.inflate(R.layout.backup_fragment_record_actions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.text_explanation_merge).text = viewModel.descriptionMerge
        view.findViewById<TextView>(R.id.text_explanation_overwrite).text = viewModel.descriptionOverwrite
        view.findViewById<TextView>(R.id.text_explanation_delete).text = viewModel.descriptionDelete
        view.findViewById<TextView>(R.id.btn_merge).text = viewModel.mergeButtonText
        view.findViewById<TextView>(R.id.btn_overwrite).text = viewModel.overwriteButtonText
        view.findViewById<TextView>(R.id.btn_delete).text = viewModel.deleteButtonText

        viewModel.recordDetails(getRecordId())
            .subscribe(RecordActionsConsumer(this, view))
            .disposedBy(bag)
    }

    override fun onDestroyView() {
        bag.clear()
        super.onDestroyView()
    }

    internal fun getRecordId(): String {
        // Throws when the fragment was created without newInstance, since no record id is stored
        // then.
        return arguments?.getString("record_id") ?: throw RuntimeException("fragment not created via NewInstance()!")
    }

    companion object {
        fun newInstance(recordId: String): FragmentRecordActions {
            return FragmentRecordActions().apply {
                arguments = Bundle().also {
                    it.putString("record_id", recordId)
                }
            }
        }
    }
}
