/*
 * Builds a queue screen from one layout that holds a live-queue list and a history list. It
 * switches between two modes by moving a top guideline and showing or hiding the history list,
 * with animated transitions. Each constructor inflates the layout, wires both lists to their
 * adapters and sets click handlers that flip the mode, except in the layout editor. init then
 * connects the adapters to the queue history and live queue data from BleInvoker, observed under
 * the given lifecycle owner. The two mode methods read and set the shared isInHistoryMode flag,
 * and each returns early when the view is already in the wanted mode.
 */
package com.jalmetia.queueview

import android.content.Context
import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.ble.invoker.BleInvoker

class QueueView: ConstraintLayout {
    /**
     * Created during property initialisation, before any constructor body runs, so every
     * constructor can hand the same two adapters to the lists.
     */
    private val adapterForLiveQueue = AdapterForLive(context)
    private val adapterForHistory = AdapterForHistory(context)

    constructor(context: Context): super(context) {
        inflate(context, R.layout.main_view_queue, this)

        findViewById<RecyclerView>(R.id.recyclerOfLiveQueue).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = adapterForLiveQueue
        }

        findViewById<RecyclerView>(R.id.recyclerOfHistory).apply {
            // Reverse layout stacks items from the bottom, so the first adapter item sits at the
            // bottom edge of the history list.
            layoutManager = LinearLayoutManager(context)
                .apply { reverseLayout = true }
            adapter = adapterForHistory
        }

        changeToLiveQueueMode()

        // isInEditMode is true in the layout editor preview, so listeners are attached only in a
        // running app.
        if (!isInEditMode) {
            findViewById<View>(R.id.clickableArea)
                .setOnClickListener { changeToLiveQueueMode() }

            findViewById<CardView>(R.id.cardOfHistory)
                .setOnClickListener { changeToHistoryMode() }
        }
    }

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        inflate(context, R.layout.main_view_queue, this)

        findViewById<RecyclerView>(R.id.recyclerOfLiveQueue).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = adapterForLiveQueue
        }

        findViewById<RecyclerView>(R.id.recyclerOfHistory).apply {
            layoutManager = LinearLayoutManager(context)
                .apply { reverseLayout = true }
            adapter = adapterForHistory
        }

        changeToLiveQueueMode()

        if (!isInEditMode) {
            findViewById<View>(R.id.clickableArea)
                .setOnClickListener { changeToLiveQueueMode() }

            findViewById<CardView>(R.id.cardOfHistory)
                .setOnClickListener { changeToHistoryMode() }
        }
    }

    constructor(context: Context, attributeSet: AttributeSet, defaultStyle: Int): super(context, attributeSet, defaultStyle) {
        inflate(context, R.layout.main_view_queue, this)

        findViewById<RecyclerView>(R.id.recyclerOfLiveQueue).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = adapterForLiveQueue
        }

        findViewById<RecyclerView>(R.id.recyclerOfHistory).apply {
            layoutManager = LinearLayoutManager(context)
                .apply { reverseLayout = true }
            adapter = adapterForHistory
        }

        changeToLiveQueueMode()

        if (!isInEditMode) {
            findViewById<View>(R.id.clickableArea)
                .setOnClickListener { changeToLiveQueueMode() }

            findViewById<CardView>(R.id.cardOfHistory)
                .setOnClickListener { changeToHistoryMode() }
        }
    }

    /**
     * Delegates to the one-argument constructor, then calls init with the activity as lifecycle
     * owner, so the view receives data as soon as it is created.
     */
    constructor(activityContext: AppCompatActivity): this(context = activityContext) {
        init(lifecycleOwner = activityContext)
    }

    private var isInHistoryMode = false

    fun getAdapterForLiveQueue() = adapterForLiveQueue

    fun getAdapterForHistory() = adapterForHistory

    /**
     * Sets only the flag and leaves the views as they are. The next call of a mode method runs or
     * returns early depending on this value.
     */
    fun setInHistoryMode(isInHistoryMode: Boolean) {
        this.isInHistoryMode = isInHistoryMode
    }

    /**
     * Observers are bound to lifecycleOwner, so LiveData delivers updates only while the owner is
     * at least started and drops the observers once it is destroyed. Returns this so the call can
     * be chained after construction.
     */
    fun init(lifecycleOwner: LifecycleOwner): QueueView {
        val bleInvoker = BleInvoker.getInstance()

        // Gives the history adapter the current records before observing, so the list is filled
        // even before any new record arrives.
        adapterForHistory.init(history = bleInvoker.queueHistory)

        bleInvoker.queueHistory.newRecords().observe(
            lifecycleOwner,
            Observer {
                if (it != null) {
                    // The emitted value serves only as a signal: the adapter is refreshed from the
                    // whole queueHistory, not from the emitted records.
                    adapterForHistory.updateHistory(bleInvoker.queueHistory)
                }
            }
        )

        bleInvoker.queueLiveData.observe(
            lifecycleOwner,
            Observer {
                if (it != null) {
                    // Started before the adapter changes its items, so the resulting layout change
                    // inside this view is animated.
                    TransitionManager.beginDelayedTransition(this)
                    adapterForLiveQueue.onQueueSnapshotChanged(it)
                }
            }
        )
        return this
    }

    internal fun changeToLiveQueueMode() {
        if (!isInHistoryMode)
            return
        isInHistoryMode = false
        // Must run before the view changes below so the transition records the start state.
        // ChangeBounds animates the guideline move and Fade animates the history list leaving.
        TransitionManager.beginDelayedTransition(
            this,
            TransitionSet()
                .addTransition(ChangeBounds())
                .addTransition(Fade())
        )
        findViewById<View>(R.id.clickableArea).isClickable = false
        findViewById<CardView>(R.id.cardOfHistory).isClickable = true
        findViewById<RecyclerView>(R.id.recyclerOfHistory).visibility = View.GONE
        findViewById<ImageView>(R.id.ivHistorySeparator).visibility = View.GONE
        (findViewById<Guideline>(R.id.guidelineTop).layoutParams as LayoutParams).apply {
            guideBegin = 470.dp(context)

            findViewById<Guideline>(R.id.guidelineTop).layoutParams = this
        }
    }

    internal fun changeToHistoryMode() {
        if (isInHistoryMode)
            return
        isInHistoryMode = true
        // The default transition animates the guideline moving up and the history list appearing.
        TransitionManager.beginDelayedTransition(this)
        // Tapping the clickable area now returns to live mode, while the history card stops
        // reacting to taps.
        findViewById<View>(R.id.clickableArea).isClickable = true
        findViewById<CardView>(R.id.cardOfHistory).isClickable = false
        findViewById<RecyclerView>(R.id.recyclerOfHistory).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivHistorySeparator).visibility = View.VISIBLE
        (findViewById<Guideline>(R.id.guidelineTop).layoutParams as LayoutParams).apply {
            // 95 dp leaves only a short top band, for example 285 px at density 3.0.
            guideBegin = 95.dp(context)

            findViewById<Guideline>(R.id.guidelineTop).layoutParams = this
        }
    }
}

/**
 * Converts this many density-independent pixels to whole pixels of the context's display.
 */
internal fun Int.dp(context: Context): Int = (this * context.resources.displayMetrics.density).toInt()
