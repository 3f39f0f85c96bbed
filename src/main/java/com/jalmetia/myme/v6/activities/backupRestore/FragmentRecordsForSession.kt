/*
 * Shows the backup records of one session as a vertical list of creation dates. Records stream
 * from the activity-scoped BackupRestoreViewModel into a ListAdapter diffed by record id. Swiping
 * a row asks that view model for a delete alert, and tapping a row emits its id on
 * CommunicationViewModel. An empty list makes the fragment request going back.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.syroza.logger
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.interfaces.backup.BackupRecordInterface
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.swipeToDelete

import io.reactivex.disposables.CompositeDisposable

class FragmentRecordsForSession : Fragment() {
    /**
     * Both view models are scoped to the activity, so this fragment shares their state and
     * subjects with the activity and its other fragments.
     */
    private val viewModel by lazy { ViewModelProviders.of(requireActivity()).get(BackupRestoreViewModel::class.java) }
    private val communication by lazy { ViewModelProviders.of(requireActivity()).get(CommunicationViewModel::class.java) }
    private val adapter = Adapter()

    /**
     * Holds the records subscription. The fragment object outlives its view, so this bag is reused
     * each time the view is recreated.
     */
    private val bag = CompositeDisposable()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.backup_fragment_records_for_session, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // The first lambda returns true for every position. The second passes the record at the
        // swiped position to the view model's delete alert.
        view.findViewById<RecyclerView>(R.id.recycler_view).swipeToDelete(
                { _: Int -> true },
                { position: Int ->
                    viewModel.alertForDelete(adapter.getItem(position))
                }
        )

        viewModel.recordsSorted(sessionId).subscribe { records: List<BackupRecordInterface> ->
            adapter.submitList(records)
            // This also fires on the first emission if the session has no records, so an empty
            // session requests going back at once.
            if (records.isEmpty()) {
                logger.verbose("no records left on session with id $sessionId, going back...")
                communication.requestGoBack.onNext(Unit)
            }
        }.disposedBy(bag)
    }

    override fun onDestroyView() {
        // clear() disposes the subscription but, unlike dispose(), leaves the bag usable for the
        // next onViewCreated.
        bag.clear()
        super.onDestroyView()
    }

    class Callback : DiffUtil.ItemCallback<BackupRecordInterface>() {
        override fun areItemsTheSame(oldItem: BackupRecordInterface, newItem: BackupRecordInterface): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: BackupRecordInterface, newItem: BackupRecordInterface): Boolean {
            return oldItem == newItem
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.date)
    }

    inner class Adapter : ListAdapter<BackupRecordInterface, ViewHolder>(Callback()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.backup_item_record, parent, false))
            holder.itemView.setOnClickListener {
                val position = holder.adapterPosition
                // adapterPosition is NO_POSITION when the holder no longer maps to an item, such
                // as during a removal, and such taps are ignored.
                if (position != RecyclerView.NO_POSITION) {
                    communication.requestOpenRecord.onNext(getItem(position).id)
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val record = getItem(position)
            holder.date.text = record.timestampCreatedMilliseconds.toFormattedDate
        }

        /**
         * Widened from protected to public so the swipe callback in onViewCreated can read the
         * swiped record.
         */
        public override fun getItem(position: Int): BackupRecordInterface = super.getItem(position)
    }

    private val sessionId: String
        get() {
            // A missing arguments bundle and a missing id both throw, so the fragment must be
            // built through newInstance.
            return (arguments ?: throw RuntimeException("fragment not created via NewInstance()!")).getString(EXTRA_SESSION_ID)
                    ?: throw RuntimeException("fragment not created via NewInstance()!")
        }

    companion object {
        private const val EXTRA_SESSION_ID = "session_id"
        fun newInstance(sessionId: String) = FragmentRecordsForSession().apply {
            arguments = Bundle().apply {
                putString(EXTRA_SESSION_ID, sessionId)
            }
        }
    }
}
