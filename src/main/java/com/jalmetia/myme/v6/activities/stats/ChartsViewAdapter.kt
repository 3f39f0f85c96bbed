/*
 * Shows a list of ChartBuilder items as ChartCardView rows and follows chartsLiveData for the
 * owner's lifetime. Each non-null emission is copied and submitted, and ListAdapter diffs it by id
 * and equality. Tapping a card's content area posts that chart's id to onClickLiveData. When no
 * LiveData is given, the tap does nothing.
 */
package com.jalmetia.myme.v6.activities.stats

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.zalvalin.ChartsBuilders.ChartBuilder
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.stats.chartCard.ChartCardView

class ChartsViewAdapter(
    lifecycleOwner: LifecycleOwner,
    chartsLiveData: LiveData<List<ChartBuilder>>,
    val onClickLiveData: MutableLiveData<String>?
) :
    ListAdapter<ChartBuilder, ChartsViewAdapter.ChartViewHolder>(CALLBACK) {

    /**
     * Submitting a fresh list on each emission gives ListAdapter a separate instance to diff
     * against. Null emissions are skipped, so the last list stays on screen.
     */
    init {
        chartsLiveData.observe(lifecycleOwner, Observer {
            it?.let {
                submitList(it.toList())
            }
        })
    }

    companion object {
        /**
         * Charts match by id and are rebound only when equality reports a change.
         */
        private val CALLBACK = object : DiffUtil.ItemCallback<ChartBuilder>() {
            override fun areItemsTheSame(oldItem: ChartBuilder, newItem: ChartBuilder): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: ChartBuilder, newItem: ChartBuilder): Boolean {
                return oldItem == newItem
            }

        }
    }

    class ChartViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChartViewHolder {
        /**
         * The card is built in code from the parent's context, with no layout inflation, and every
         * row uses this one kind of view.
         */
        return ChartViewHolder(ChartCardView(parent.context))
    }

    override fun onBindViewHolder(holder: ChartViewHolder, position: Int) {
        val view = (holder.itemView) as ChartCardView

        val chartBuilder = this.getItem(position)

        (holder.itemView as ChartCardView).build(chartBuilder)
        (holder.itemView as ChartCardView).enableClose(false)
        // The handler is replaced on each bind, so it posts the id of the chart currently shown.
        // postValue hands the value to the main thread instead of setting it directly.
        holder.itemView.findViewById<RelativeLayout>(R.id.content).setOnClickListener {
            onClickLiveData?.postValue(chartBuilder.id)
        }
    }

}
