/*
 * Lists the available backup sessions and routes user actions through view models shared with the
 * activity. Sorted session lists from the backup view model flow into a diffing adapter. Swiping
 * one way asks for confirmation before deleting. Swiping toward the end requests session details,
 * and tapping a row requests opening its record. The list subscription lives in a disposable bag
 * that is cleared when the view is destroyed, so each new view subscribes again.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.setSwipeForAction
import com.jalmetia.myme.customViews.swipeToDelete

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.backup_fragment_choose_session.view.*

class FragmentAvailableSessions : Fragment() {

    // Taken from the activity so every fragment of this screen shares one instance. It is lazy
    // because requireActivity needs the fragment to be attached.
    private val viewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(BackupRestoreViewModel::class.java)
    }

    private val communication by lazy {
        ViewModelProviders.of(requireActivity()).get(CommunicationViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.backup_fragment_choose_session, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.recycler_view.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        view.recycler_view.adapter = adapter
        // The position is looked up again only when the dialog confirms, so the item deleted is
        // whatever sits at that position at that moment.
        view.recycler_view.swipeToDelete({ true }) { position ->
            Dialogs.common.showConfirmDeleteDialog(requireContext(), lifecycle) { viewModel.delete(adapter.getItem(position)) }
        }
        // Swiping toward the end publishes the row's session id for whoever listens for
        // session-detail requests.
        view.recycler_view.setSwipeForAction(R.drawable.ic_hamburger_white, R.color.colorAccent, ItemTouchHelper.END, { true }) { position -> communication.requestOpenSessionDetails.onNext(adapter.getItem(position).sessionId) }
        // Each emitted list replaces the adapter contents. ListAdapter works out the minimal
        // changes with DiffUtil off the main thread.
        viewModel.getAllSessionsSorted()
            .subscribe { adapter.submitList(it) }
            .disposedBy(bag)

        // The title subject replays its last value, so subscribers that arrive later still get
        // this title.
        communication.title.onNext("Restore MyMe")
    }

    override fun onDestroyView() {
        // Clearing before super stops the list subscription from reaching a destroyed view. Unlike
        // dispose, clear leaves the bag usable for the next onViewCreated.
        bag.clear()
        super.onDestroyView()
    }

    // The adapter and the bag are created with the fragment, not with the view, so they outlive
    // each view.
    private val adapter = Adapter()

    private val bag = CompositeDisposable()

    inner class Adapter : ListAdapter<BackupSessionItem, ViewHolder>(Callback()) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.backup_item_session, parent, false)).apply {
                itemView.setOnClickListener {
                    // adapterPosition is NO_POSITION while a row is being removed or has not been
                    // laid out yet. The check avoids looking up an item that does not exist.
                    if (adapterPosition != RecyclerView.NO_POSITION) communication.requestOpenRecord.onNext(getItem(adapterPosition).recordIdToOpen)
                }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            getItem(position).let { item ->
                holder.currentDevice.isVisible = item.isCurrentDevice
                holder.size.text = item.sizeDisplay
                // A null timestamp sets null text, which leaves the date empty.
                holder.date.text = item.lastUpdateTimestampSec?.toFormattedDate
            }
        }

        // Made public so the fragment's swipe handlers can look up items
        public override fun getItem(position: Int): BackupSessionItem = super.getItem(position)
    }

    class Callback : DiffUtil.ItemCallback<BackupSessionItem>() {
        /**
         * Rows are matched by session id. A change in any other field, such as size or date,
         * rebinds only that row, because the contents check uses data class equality.
         */
        override fun areItemsTheSame(oldItem: BackupSessionItem, newItem: BackupSessionItem) = oldItem.sessionId == newItem.sessionId
        override fun areContentsTheSame(oldItem: BackupSessionItem, newItem: BackupSessionItem) = oldItem == newItem
    }

    // Views are looked up once per holder, so binding does not repeat findViewById.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.date)
        val size: TextView = view.findViewById(R.id.size_in_bytes)
        val currentDevice: View = view.findViewById(R.id.current_device)
    }
}
