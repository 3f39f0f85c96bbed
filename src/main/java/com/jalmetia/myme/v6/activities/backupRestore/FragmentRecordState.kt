/*
 * Shows the live state of the backup record whose id is in the arguments, feeding the
 * activity-scoped recordDetails stream into a RecordStateConsumer. Placeholder texts are set
 * before subscribing, so the screen shows something until the first value arrives. The back button
 * finishes the active record and asks the activity to go back through the shared
 * CommunicationViewModel.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import io.reactivex.disposables.CompositeDisposable

class FragmentRecordState : Fragment() {

    private val bag = CompositeDisposable()
    private val viewModel by lazy { ViewModelProviders.of(requireActivity()).get(BackupRestoreViewModel::class.java) }
    private val communication by lazy { ViewModelProviders.of(requireActivity()).get(CommunicationViewModel::class.java) }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.backup_fragment_active_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btn_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Subscribed outside bag, so onDestroyView does not dispose it.
                viewModel.doneActiveRecord().subscribe()
                communication.requestGoBack.onNext(Unit)
            }
        })

        view.findViewById<TextView>(R.id.current_action).text = ""
        view.findViewById<TextView>(R.id.date).text = "calculating..."


        viewModel.recordDetails(getRecordId())
            .subscribe(RecordStateConsumer(view))
            .disposedBy(bag)
    }

    override fun onDestroyView() {
        // Disposes the record stream so the consumer stops writing into the destroyed view.
        bag.clear()
        super.onDestroyView()
    }

    private fun getRecordId(): String {
        // Throws unless newInstance stored a record id.
        return arguments?.getString("record_id") ?: throw RuntimeException("fragment not created via NewInstance()!")
    }

    companion object {
        fun newInstance(recordId: String): FragmentRecordState {
            return FragmentRecordState().apply {
                arguments = Bundle().also {
                    it.putString("record_id", recordId)
                }
            }
        }
    }

}
