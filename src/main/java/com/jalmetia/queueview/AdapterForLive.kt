/*
 * Shows a live QueueSnapshot as one flat list: the request running in bypass, then the one running
 * in regular, then queued bypass requests, then queued regular ones. asListOfTypes and
 * asListOfArmRequests walk the snapshot in that same order, so an index into one matches the
 * other; both are rebuilt from the current snapshot on every count, type and bind call.
 * onQueueSnapshotChanged replaces the snapshot and redraws all rows, and until it is first called
 * the list reports zero items.
 */
package com.jalmetia.queueview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syroza.getLogger
import com.jalmetia.ble.invoker.ARMRequest
import com.jalmetia.ble.invoker.QueueSnapshot

class AdapterForLive(private val context: Context) : RecyclerView.Adapter<AdapterForLive.ViewHolder>() {

    /**
     * Holds no view references; binding looks up child views by id each time.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * The ids serve as RecyclerView view types; the two current kinds share one layout and the two
     * queued kinds share another.
     */
    private enum class Types(val id : Int) {
        CURRENT_BYPASS(1),
        CURRENT_REGULAR(2),
        QUEUE_BYPASS(3),
        QUEUE_REGULAR(4)
    }

    private lateinit var queueSnapshot : QueueSnapshot

    /**
     * Example: nothing running in bypass, A running in regular, bypass queue [B], regular queue
     * [C, D] gives CURRENT_REGULAR, QUEUE_BYPASS, QUEUE_REGULAR, QUEUE_REGULAR, paired with A, B,
     * C, D from asListOfArmRequests.
     */
    private fun asListOfTypes() : ArrayList<Types> {
        val result = arrayListOf<Types>()
        if (queueSnapshot.currentInBypass != null)
            result.add(Types.CURRENT_BYPASS)
        if (queueSnapshot.currentInRegular != null)
            result.add(Types.CURRENT_REGULAR)

        queueSnapshot.bypassQueue.forEach { _ ->
            result.add(Types.QUEUE_BYPASS)
        }

        queueSnapshot.regularQueue.forEach { _ ->
            result.add(Types.QUEUE_REGULAR)
        }
        return result
    }

    private fun asListOfArmRequests() : ArrayList<ARMRequest> {
        val result = arrayListOf<ARMRequest>()
        queueSnapshot.currentInBypass?.let {
            result.add(it)
        }
        queueSnapshot.currentInRegular?.let {
            result.add(it)
        }

        result.addAll(queueSnapshot.bypassQueue)
        result.addAll(queueSnapshot.regularQueue)
        return result
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder : ViewHolder
        if (viewType == Types.CURRENT_BYPASS.id || viewType == Types.CURRENT_REGULAR.id) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_live_current_request, parent, false)
            holder = AdapterForLive.ViewHolder(view)
        }
        else if (viewType == Types.QUEUE_BYPASS.id || viewType == Types.QUEUE_REGULAR.id) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_live_request_in_queue, parent, false)
            holder = AdapterForLive.ViewHolder(view)
        } else {
            throw RuntimeException("viewType can only be one of Types.values().id !")
        }
        return holder
    }

    override fun getItemCount(): Int {
        // The isInitialized check lets the adapter be attached and measured before any snapshot
        // arrives.
        return if (!this::queueSnapshot.isInitialized) 0 else asListOfTypes().size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any RuntimeException while binding, such as an index past either list, is logged and the
        // row keeps whatever it showed before.
        try {
            val request = asListOfArmRequests()[position]

            when (asListOfTypes()[position]) {
                Types.CURRENT_BYPASS -> {
                    // colorify gets true for the bypass request and false for the regular one;
                    // apart from that both current kinds bind the same way.
                    holder.itemView.findViewById<CyclesView>(R.id.cyclesView).colorify(true)
                    holder.itemView.findViewById<CurrentRequestView>(R.id.detailsView).update(request)
                    return
                }
                Types.CURRENT_REGULAR -> {
                    holder.itemView.findViewById<CyclesView>(R.id.cyclesView).colorify(false)
                    holder.itemView.findViewById<CurrentRequestView>(R.id.detailsView).update(request)
                    return
                }
                Types.QUEUE_BYPASS -> {
                    // Queued rows differ only in the circle drawable chosen here.
                    holder.itemView.findViewById<ImageView>(R.id.circle)
                        .setImageResource(R.drawable.circle_bypass)
                    holder.itemView.findViewById<TextView>(R.id.textViewTitle).text = request.path
                    return
                }
                Types.QUEUE_REGULAR-> {
                    holder.itemView.findViewById<ImageView>(R.id.circle)
                        .setImageResource(R.drawable.circle_normal)
                    holder.itemView.findViewById<TextView>(R.id.textViewTitle).text = request.path
                    return
                }
            }
        }
        catch (e : RuntimeException) {
            getLogger().error("error while biniding position ${position}", e)
        }
    }

    /**
     * Called only for positions below getItemCount, which is nonzero only after a snapshot has
     * been set.
     */
    override fun getItemViewType(position: Int): Int {
        return asListOfTypes()[position].id
    }

    fun onQueueSnapshotChanged(newSnapshot: QueueSnapshot) {
        this.queueSnapshot = newSnapshot
        // Every row is invalidated, since no difference between the old and new snapshot is
        // computed.
        notifyDataSetChanged()
    }

}
