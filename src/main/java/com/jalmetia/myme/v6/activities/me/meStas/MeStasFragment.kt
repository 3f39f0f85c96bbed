/*
 * Shows the user's time statistics for a date range chosen by tabs: a pie chart, four labelled
 * circle groups and a centre profile image. Tab selection goes to
 * MeStatsTimeViewModel.updateDateRange. The view model then publishes dateLiveData, chartsLiveData
 * and meImageLiveData, which this fragment observes to redraw the title, the chart with its
 * groups, and the image. Clicks on the image or the groups become view model requests that carry
 * MeViewModel.onIntentRequest. Intent results that arrive through MeViewModel are forwarded to the
 * time view model. onCreate must run before onCreateView, because the view models it sets are used
 * there.
 */
package com.jalmetia.myme.v6.activities.me.meStas

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.zalvalin.ChartsBuilders.DurationPieChartBuilder
import com.zalvalin.Data.TimeDataPoint
import com.google.android.material.tabs.TabLayout
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.logic_myme.db.dataClasses.IntentResult
import com.jalmetia.logic_myme.meStatsLogic.MeStatsLogic
import com.jalmetia.logic_myme.repository.getToShortTimeFormat
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.me.MeViewModel

import de.hdodenhof.circleimageview.CircleImageView

import java.util.concurrent.TimeUnit

class MeStasFragment : Fragment() {

    /**
     * Identifier passed to DurationPieChartBuilder for every chart this fragment builds.
     */
    private val chartId = "me_most_time_chart"

    /**
     * Circle data keyed by slot. It is replaced as a whole on each chartsLiveData emission. A
     * missing or null entry makes that slot show its no-data state. It starts empty, so the first
     * draw shows no chart and four empty groups.
     */
    var data: Map<CircleIndex, Circle?> = mutableMapOf()

    private lateinit var rootView: View

    lateinit var timeViewModel: MeStatsTimeViewModel

    /**
     * Tab position i maps to element i, so tab 0 is DAY and tab 3 is YEAR.
     */
    lateinit var tabsMappedToDateRanges: List<DateRangeType>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models are scoped to the activity, so any other caller that uses the same
        // activity gets the same instances.
        timeViewModel = ViewModelProviders.of(requireActivity()).get(MeStatsTimeViewModel::class.java)
        meViewModel = ViewModelProviders.of(requireActivity()).get(MeViewModel::class.java)
        meViewModel.onIntentResult.observe(this, object : Observer<IntentResult?> {
            override fun onChanged(onIntentResult: IntentResult?) {
                // Null results are dropped; only non-null results reach the time view model.
                if (onIntentResult != null) {
                    timeViewModel.onIntentResult(onIntentResult)
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_me_time,container,false)



        // Must be assigned before the listener is attached and a tab is selected, because
        // onTabSelected indexes this list.
        tabsMappedToDateRanges = listOf(DateRangeType.DAY,DateRangeType.WEEK,DateRangeType.MONTH,DateRangeType.YEAR)

        rootView.findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(tabSelectionListener)

        // MeStatsLogic.getDateRange receives the last valid index (3 here) and returns the tab to
        // preselect. If that tab is already selected, TabLayout fires onTabReselected, which does
        // nothing here.
        rootView.findViewById<TabLayout>(R.id.tabs).getTabAt(MeStatsLogic.getDateRange(tabsMappedToDateRanges.size - 1))?.select()
        rootView.findViewById<CircleImageView>(R.id.image).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val intentRequest = meViewModel.onIntentRequest
                timeViewModel.changeCenterPictureRequest(intentRequest ,requireContext())
            }

        })
        // Only non-null emissions update the date title.
        timeViewModel.dateLiveData.observe(this, Observer {
            it?.let {
                data: DateRangeData ->
                setDateUi(data)
            }
        })

        // Draws the current data and the placeholder image at once, before any live data emits.
        setChartsUi()
        setImageCenter(null)
        timeViewModel.chartsLiveData.observe(this, Observer {
            it?.let { data: Circles ->
                this.data = data.data
                setChartsUi()

            }
        })

        timeViewModel.meImageLiveData.observe(this, Observer {
            it?.let { bitmap: Bitmap ->
                setImageCenter(bitmap)
            }
        })
        return rootView
    }

    private fun setChartsUi(){
        // Cleared on every call so that an earlier chart disappears even when the new data does
        // not qualify for one.
        rootView.findViewById<FrameLayout>(R.id.chart).removeAllViews()
        // Durations are in milliseconds and are truncated to whole minutes. For example, 59999
        // gives 0 and never qualifies, while 60000 gives 1 and does, so a chart appears only if
        // some slot reaches a full minute.
        val atLeastOneCircleHasMinuteMoreOfData = data.values.mapNotNull{
            it?.timeDataPoint
        }.any {
            TimeUnit.MILLISECONDS.toMinutes(it.yvalue.toLong()) >= 1
        }
        if(atLeastOneCircleHasMinuteMoreOfData) {
            // Without an attached context no chart is built and the frame stays empty.
            val chart = context?.let {
                DurationPieChartBuilder(
                    chartId,
                    "",
                    data.values.mapNotNull { circle -> circle?.timeDataPoint },
                    false
                ).build(it)
            }
            if (chart != null) {
                rootView.findViewById<FrameLayout>(R.id.chart).addView(chart)
            }
        }
        // The groups are refreshed whether or not a chart was drawn.
        setCircleTimeGroup(rootView.findViewById(R.id.first_group_layout),CircleIndex.FIRST)
        setCircleTimeGroup(rootView.findViewById(R.id.second_group_layout),CircleIndex.SECOND)
        setCircleTimeGroup(rootView.findViewById(R.id.third_group_layout),CircleIndex.THIRD)
        setCircleTimeGroup(rootView.findViewById(R.id.other_group_layout),CircleIndex.OTHER)
    }

    /**
     * A null bitmap shows the default circle drawable and reveals the add-photo prompt; a real
     * bitmap hides that prompt.
     */
    private fun setImageCenter(bitmap: Bitmap?) {
        if (bitmap != null) {
            rootView.findViewById<CircleImageView>(R.id.image)
                .setImageBitmap(bitmap)
            rootView.findViewById<ConstraintLayout>(R.id.add_profile_photo).visibility = View.GONE
        } else {
            rootView.findViewById<CircleImageView>(R.id.image)
                .setImageResource(R.drawable.me_stas_circle)
            rootView.findViewById<ConstraintLayout>(R.id.add_profile_photo).visibility = View.VISIBLE
        }
    }

    /**
     * Both listeners are reattached on every redraw. A long press always asks to change the slot's
     * source. A plain click opens the circle when the slot has data, and otherwise also asks to
     * change its source.
     */
    private fun setCircleTimeGroup(view: View,circleIndex: CircleIndex){

        view.setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(view: View?): Boolean {
                changeSelectedCircle(circleIndex)
                return true
            }
        })

        val timeData = data[circleIndex]?.timeDataPoint

        if(timeData !=null) {
            val l = object : View.OnClickListener{
                override fun onClick(clickedView: View?) {
                    openCircle(circleIndex)
                }
            }
            view.setOnFirstClickListener(l,lifecycle)
            // The color is used as a color resource id; slots without one fall back to
            // CustomColors.DEFAULT_COLOR.
            val color = timeData.color ?: CustomColors.DEFAULT_COLOR
            view.findViewById<TextView>(R.id.group_label).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.group_circle).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.no_data_circle).visibility = View.GONE


            view.findViewById<TextView>(R.id.group_circle)
                .backgroundTintList = ContextCompat.getColorStateList(context!!, color)
            // The millisecond value is truncated to Long before formatting.
            view.findViewById<TextView>(R.id.group_circle).text =
                timeData.yvalue.toLong().getToShortTimeFormat()
            view.findViewById<TextView>(R.id.group_label).text = timeData.label
            view.findViewById<TextView>(R.id.group_label).setTextColor(
                ContextCompat.getColor(
                    context!!,
                    color
                )
            )
        }else{
            view.findViewById<TextView>(R.id.group_label).visibility = View.GONE
            view.findViewById<TextView>(R.id.group_circle).visibility = View.GONE
            view.findViewById<ImageView>(R.id.no_data_circle).visibility = View.VISIBLE
            val l = object : View.OnClickListener{
                override fun onClick(clickedView: View?) {
                    changeSelectedCircle(circleIndex)
                }
            }
            view.setOnFirstClickListener(l,lifecycle)
        }
    }

    /**
     * The OTHER slot cannot be reassigned, so requests for it are ignored. Every other slot sends
     * its order value.
     */
    private fun changeSelectedCircle(index: CircleIndex){
        if(index != CircleIndex.OTHER){
            timeViewModel.changeCircleDataSourceRequest(index.order, meViewModel.onIntentRequest)
        }
    }

    private fun openCircle(index: CircleIndex){
        timeViewModel.openCircle(index, meViewModel.onIntentRequest)
    }

    private lateinit var meViewModel : MeViewModel
    /**
     * Only selection changes the range; unselect and reselect are ignored.
     */
    private val tabSelectionListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            timeViewModel.updateDateRange(tabsMappedToDateRanges[tab.position])
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
        }
    }

    /**
     * Shows the text the view model computed for the current range.
     */
    private fun setDateUi(dateRangeData: DateRangeData){
        rootView.findViewById<TextView>(R.id.date_title).text = dateRangeData.text
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
