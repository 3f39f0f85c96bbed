/*
 * Shows the app logger's records in a RecyclerView list, filtered by enabled level and a text
 * query. The init block observes the logger's live data with the activity as lifecycle owner. Each
 * non-null update replaces logList and reruns updateFilter with the current text, which rebuilds
 * filteredLogList and redraws the list. getItemCount and onBindViewHolder read only
 * filteredLogList, so editing logLevelFilterList has no effect until updateFilter is called.
 */
package com.jalmetia.myme.infrastructure.activities

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.syroza.Logging
import com.jalmetia.myme.R
import com.jalmetia.myme.app
import java.text.SimpleDateFormat
import java.util.Date

class LoggingActivityAdapter(activity: LoggingActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var logList: List<Logging.Record> = listOf()
    private var filteredLogList: List<Logging.Record> = listOf()
    private var mFilter: String = ""

    /**
     * Public and mutable; removing a level name hides that level's records once updateFilter runs.
     */
    val logLevelFilterList = mutableListOf(Logging.Levels.VERBOSE.name, Logging.Levels.INFO.name,
            Logging.Levels.DEBUG.name, Logging.Levels.WARNING.name, Logging.Levels.ERROR.name)

    init {
        app.myMeLogger.liveData.liveData.observe(activity, Observer { records ->
            if (records != null) {
                logList = records
                // Passing mFilter keeps the current query when new records arrive.
                updateFilter(mFilter)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_logging_activity, parent, false)
        return LoggingViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return filteredLogList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val record = filteredLogList[position]
        (holder as LoggingViewHolder).message.text = record.msg

        // Level names outside these five get a white background.
        holder.level.setBackgroundColor(
                when (record.logLevel.name) {
                    "VERBOSE" -> Color.HSVToColor(floatArrayOf(55F, 0.1f, 1f))
                    "DEBUG" -> Color.HSVToColor(floatArrayOf(127F, 0.55f, 1f))
                    "INFO" -> Color.HSVToColor(floatArrayOf(190F, 0.55f, 1f))
                    "WARNING" -> Color.HSVToColor(floatArrayOf(60F, 0.6f, 1f))
                    "ERROR" -> Color.HSVToColor(floatArrayOf(0F, 0.4f, 1f))
                    else -> Color.WHITE
                }
        )

        // "HH" is a 24-hour clock, so 01:00 and 13:00 print differently.
        holder.description.text = "${SimpleDateFormat("dd-MM HH:mm:ss.SSS").format(Date(record.timeMs))}: " +
                "${record.filename}: ${record.functionName}: ${record.lineNumber}"

        if (record.throwable != null) {
            holder.throwableContainer.visibility = View.VISIBLE
            // The message itself may be null, and a string template then prints it as "null".
            holder.throwable.text = "Throws: ${record.throwable!!.message}"
        } else {
            holder.throwableContainer.visibility = View.GONE
        }

        // Resetting the height lets each rebound row size itself to its own message.
        holder.message.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

    // Keeps records of the enabled levels whose message or file name contains the filter, newest first
    fun updateFilter(filter: String = mFilter) {
        mFilter = filter
        filteredLogList = logList.toMutableList()
                .filter { logLevelFilterList.contains(it.logLevel.name) }
                .filter { it.msg.contains(mFilter, true) || it.filename.contains(mFilter, true) }
                .sortedByDescending { it.timeMs }
        // Every row is redrawn, because the filtered list is replaced as a whole rather than
        // diffed.
        notifyDataSetChanged()
    }

}
