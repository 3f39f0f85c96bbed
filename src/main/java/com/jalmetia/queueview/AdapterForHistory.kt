/*
 * Feeds a RecyclerView with entries from a QueueHistory, picking one of three row layouts from
 * each entry's HistoryType ordinal and binding a time plus type-specific text. init must run
 * before the list is shown, since history is lateinit and getItemCount reports the counter that
 * init sets; updateHistory then swaps in a newer history and announces only the appended tail.
 * Event rows share per-request state: an id and a color, both keyed by the history's unique string
 * for the request and assigned on first bind, so every event of one request shows the same id and
 * circle color. Tapping an event row toggles its conclusion panel.
 */
package com.jalmetia.queueview

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.ble.invoker.ARMRequestEvent
import com.jalmetia.ble.invoker.QueueHistory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

class AdapterForHistory(private val context: Context) :
    RecyclerView.Adapter<AdapterForHistory.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTime = view.findViewById<TextView>(R.id.textViewTime)
        val tvTitle = view.findViewById<TextView>(R.id.textViewTitle)
    }

    private lateinit var history: QueueHistory
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    /**
     * Row count reported to RecyclerView; it is kept apart from history.size() so it changes only
     * together with the insert notification in updateHistory.
     */
    private var historyCounter = 0

    /**
     * Must run before the first layout pass; without it history is uninitialized and the first
     * type or bind lookup throws.
     */
    fun init(history: QueueHistory) {
        this.history = history
        historyCounter = history.size()
    }

    private fun inflate(resId: Int, parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(context).inflate(resId, parent, false)
        return ViewHolder(view)
    }

    /**
     * viewType is the ordinal returned by getItemViewType, so each HistoryType maps to its own
     * layout; any other value throws.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AdapterForHistory.ViewHolder {
        val holder : ViewHolder
        if (viewType == QueueHistory.HistoryType.ERROR.ordinal){
            holder = inflate(R.layout.item_history_error, parent)
        }
        else if (viewType == QueueHistory.HistoryType.LOG.ordinal){
            holder = inflate(R.layout.item_history_log, parent)
        }
        else if (viewType == QueueHistory.HistoryType.EVENT.ordinal){
            holder = inflate(R.layout.item_history_request_event, parent)
        }
        else {
            throw RuntimeException("viewType can only be of QueueHistory.HistoryType.values().ordinal !")
        }

        return holder
        }

    override fun getItemCount(): Int {
        return historyCounter
    }

    override fun getItemViewType(position: Int): Int {
        return history.typeOf(position).ordinal
    }

    override fun onBindViewHolder(holder: AdapterForHistory.ViewHolder, position: Int) {
        // A missing timestamp for the position throws instead of binding a blank row.
        holder.tvTime.text = time(history.timeById[position] ?: throw NullPointerException()) ?: "no time"
        when (history.typeOf(position)) {
            QueueHistory.HistoryType.EVENT -> {
                val event: ARMRequestEvent = history.getEvent(position)
                val requestUniqueStr: String =history.getRequestUniqueString(event.request)
                // Must run before the id and color lookups below, otherwise the color lookup for a
                // request seen for the first time would throw.
                generateResourcesForNewRequestIfNeeded(requestUniqueStr)

                holder.tvTitle.text = event.request.path
                holder.itemView.findViewById<TextView>(R.id.textViewQueueType).text = event.queueType
                holder.itemView.findViewById<TextView>(R.id.textViewStatus).text =
                    "[" + event.eventType.name + "]"
                holder.itemView.findViewById<TextView>(R.id.textViewRequestId).text =
                    "id: ${requestKeyToId[requestUniqueStr]}"
                holder.itemView.findViewById<ImageView>(R.id.circle).setColorFilter(requestKeyToColor[requestUniqueStr] ?: throw NullPointerException())
                val conclusionView = holder.itemView.findViewById<RequestConclusionView>(R.id.conclusion)
                val events : Map<Int, ARMRequestEvent> = history.getAllEventsForRequest(requestUniqueStr)
                // The conclusion panel receives every event recorded for the same request, not
                // only the one on this row.
                conclusionView.init(events, history)
                // The listener is set on each bind, replacing the one left from the holder's
                // previous position; it flips the panel between GONE and VISIBLE.
                holder.itemView.setOnClickListener {
                    val show = it.findViewById<RequestConclusionView>(R.id.conclusion).visibility == ViewGroup.GONE
                    it.findViewById<RequestConclusionView>(R.id.conclusion).visibility = if (show) ViewGroup.VISIBLE else ViewGroup.GONE
                }
                return
            }
            QueueHistory.HistoryType.LOG -> {
                holder.tvTitle.text = history.getLog(position)
                return
            }
            QueueHistory.HistoryType.ERROR -> {
                holder.tvTitle.text = history.getError(position)
                return
            }
            else -> {
                throw RuntimeException("couldn't understand type: ${history.typeOf(position)}")
            }
        }
    }

    /**
     * Treats growth as appended entries: with a counter of 5 and a new size of 8, positions 5 to 7
     * are announced as inserted and the counter becomes 8. Entries that changed at earlier
     * positions are not announced.
     */
    fun updateHistory(history: QueueHistory) {
        this.history = history
        val currentSize = history.size()
        notifyItemRangeInserted(historyCounter, currentSize - historyCounter)
        historyCounter = history.size()
    }

    private fun time(timestamp: Long): String {
        return timeFormat.format(Date(timestamp))
    }

    /*
     * UI stuff ahead
     *
     */

    private val requestKeyToId = HashMap<String, Int>()
    /**
     * Ids and colors live only in this adapter instance, so a new adapter assigns fresh ones to
     * the same requests.
     */
    private val requestKeyToColor = HashMap<String, Int>()
    /**
     * The first request bound gets id 0, the next 1, and so on, in order of first bind rather than
     * of history position.
     */
    private val requestsIdGenerator = AtomicInteger(0)

    // Gives each new request key a sequential id and a random color
    private fun generateResourcesForNewRequestIfNeeded(requestUniqueStr: String) {
        if (requestKeyToColor.containsKey(requestUniqueStr))
            return
        createNewId(requestUniqueStr)
        createNewColor(requestUniqueStr)
    }

    private fun createNewId(requestUniqueStr: String) {
        requestKeyToId[requestUniqueStr] = requestsIdGenerator.getAndIncrement()
    }

    private fun createNewColor(requestUniqueStr: String): Int {
        val random = Random()
        // nextInt(255) yields 0 to 254 for each channel.
        val color = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255))
        requestKeyToColor[requestUniqueStr] = color
        return color
    }
}
