/*
 * Lists chart cards for one time unit and ends the list with a tile for creating a chart. On
 * construction it observes the view model's chart LiveData, wraps each ChartBuilder as
 * ItemData.Chart, appends ItemData.CreateChart and submits the list so DiffUtil can work out the
 * changes. View type 0 inflates the create tile, whose click posts to newChartReqLiveData. View
 * type 1 builds a ChartCardView, whose delete button asks for confirmation before calling
 * deleteChart.
 */
package com.jalmetia.myme.v6.activities.stats

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalvalin.ChartTimeUnit
import com.zalvalin.ChartsBuilders.ChartBuilder
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.stats.chartCard.ChartCardView

class EditableChartsAdapter(
    timeUnit: ChartTimeUnit,
    val viewModel: ChartsViewModel,
    private val lifecycleOwner: LifecycleOwner
) : ListAdapter<EditableChartsAdapter.ItemData, EditableChartsAdapter.ChartViewHolder>(
    CALLBACK
) {

    init {
        // The observer is bound to lifecycleOwner, so updates stop when it is destroyed; a null
        // emission is ignored and the previous list stays.
        viewModel.charts(timeUnit).observe(lifecycleOwner, Observer {
            it?.let {
                val list = mutableListOf<ItemData>()
                list.addAll(it.map { ItemData.Chart(it) })
                // The create tile is appended after the charts so it is always last; with zero
                // charts the list holds only this tile.
                list.add(ItemData.CreateChart)
                submitList(list)
            }
        })
    }

    /**
     * id drives areItemsTheSame: CreateChart uses a fixed string, so a chart whose builder id
     * equalled it would be taken as the same item.
     */
    sealed class ItemData(val id: String) {
        object CreateChart : ItemData("EditableChartsAdapter.ItemData.CreateChart")
        data class Chart(val builder: ChartBuilder) : ItemData(builder.id)
    }

    override fun getItemViewType(position: Int): Int {
        // These values must match the cases in onCreateViewHolder, which throws for any other
        // type.
        return when (getItem(position)) {
            is ItemData.CreateChart -> 0
            is ItemData.Chart -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChartViewHolder {
        when (viewType) {
            0 -> {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_create_chart, parent, false)
                v.setOnClickListener {
                    viewModel.newChartReqLiveData.postValue(Unit)
                }
                return ChartViewHolder(v)
            }
            1 -> {
                return ChartViewHolder(ChartCardView(parent.context))
            }
        }
        throw RuntimeException("should only get values emitted from getItemViewType(position:) !")
    }

    override fun onBindViewHolder(holder: ChartViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is ItemData.CreateChart -> {
            }
            is ItemData.Chart -> {

                val cardView = (holder.itemView as ChartCardView)

                val chartBuilder = item.builder
                (holder.itemView as ChartCardView).build(chartBuilder)
                // The listener is set again on every bind, so a recycled card deletes the chart it
                // now shows, captured as chartBuilder.
                holder.itemView.findViewById<ImageView>(R.id.delete_btn).setOnClickListener {
                    Dialogs.common.showConfirmDeleteDialog(
                        (holder.itemView as ChartCardView).context,
                        lifecycleOwner.lifecycle
                    ) {
                        viewModel.deleteChart(chartBuilder.id)
                    }
                }
            }
        }

    }

    companion object {
        private val CALLBACK = object : DiffUtil.ItemCallback<ItemData>() {
            override fun areItemsTheSame(oldItem: ItemData, newItem: ItemData): Boolean =
                (oldItem.id == newItem.id)

            // Uses equals: Chart is a data class and compares its builder, while CreateChart is a
            // singleton and always equals itself.
            override fun areContentsTheSame(oldItem: ItemData, newItem: ItemData): Boolean =
                (oldItem == newItem)
        }
    }

    class ChartViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
