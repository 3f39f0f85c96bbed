/*
 * Shows two images and lets the user drag either one onto the other to merge them. Both
 * constructors inflate view_merging and give first_image and second_image the shared drag-start
 * touch listener and the drag listener. When a drag starts, the background behind the other image
 * fades in, and it fades out again when the drag ends. A drop onto the other image fades out both
 * halves and then shows the merged image. After one second that image fades out and MERGE is
 * reported. The listener gets onActionStarted at the drop and onActionCompleted at the end.
 * setContent fills the two slots from a SuggestionData.
 */
package com.jalmetia.myme.v6.activities.me.meMergingSuggestions.mergingView

import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.suggestions.MergeActions
import com.jalmetia.logic_myme.suggestions.SuggestionData
import com.jalmetia.myme.R

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Timer
import java.util.TimerTask

class MergingView: ConstraintLayout {

    /**
     * Set through setOnActionListener; while it is null, the safe calls skip every merge callback.
     */
    private var listener: OnMergeActionsListener? = null

    constructor(context: Context) : super(context) {
        View.inflate(getContext(), R.layout.view_merging, this)
        setListeners()
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        View.inflate(getContext(), R.layout.view_merging, this)
        setListeners()
    }


    /**
     * Each image is both a drag source and a drop target, so either one can be dropped onto the
     * other.
     */
    private fun setListeners() {
        findViewById<View>(R.id.first_image).setOnTouchListener(DragStartTouchListener)
        findViewById<View>(R.id.second_image).setOnTouchListener(DragStartTouchListener)
        findViewById<View>(R.id.second_image).setOnDragListener(DragEndTouchListener)
        findViewById<View>(R.id.first_image).setOnDragListener(DragEndTouchListener)
    }

    /**
     * Property initializers run before a secondary constructor's body, so this is already assigned
     * when setListeners passes it.
     */
    private val DragEndTouchListener = object : View.OnDragListener {
        override fun onDrag(v: View, event: DragEvent): Boolean {
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    // dragId is the dragged view, so the background behind the opposite image is
                    // faded in to mark it as the drop target.
                    val dragId = getIdFromEvent(event)
                    if (dragId == findViewById<View>(R.id.first_image).id) {
                        findViewById<View>(R.id.second_bg).animate().alpha(1f).setDuration(300)
                    } else if (dragId == findViewById<View>(R.id.second_image).id) {
                        findViewById<View>(R.id.first_bg).animate().alpha(1f).setDuration(300)
                    }
                }
                DragEvent.ACTION_DROP -> {
                    // v is the view receiving the drop, and the label names the dragged view; a
                    // drop back onto the same view does nothing.
                    val fromId = v.id
                    val toId = getIdFromEvent(event)
                    if (fromId != toId) {
                        // reverse is true when the drop lands on second_image, meaning first_image
                        // was dragged onto it.
                        manualMergeImages(fromId == findViewById<View>(R.id.second_image).id)
                    }
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    // Both views returned true for ACTION_DRAG_STARTED, so both get
                    // ACTION_DRAG_ENDED, and any faded-in background is reset whether or not a
                    // drop happened.
                    if (findViewById<View>(R.id.second_bg).alpha > 0f) findViewById<View>(R.id.second_bg).animate().alpha(0f).setDuration(300)
                    if (findViewById<View>(R.id.first_bg).alpha > 0f) findViewById<View>(R.id.first_bg).animate().alpha(0f).setDuration(300)
                }
            }
            // Returning true for ACTION_DRAG_STARTED is what keeps this view receiving the drag's
            // later events, including ACTION_DROP.
            return true
        }
    }

    // The clip label carries the id of the view being dragged.
    private fun getIdFromEvent(event: DragEvent): Int = event.clipDescription.label.toString().toInt()

    fun setOnActionListener(listener: OnMergeActionsListener){
        this.listener = listener
    }

    /**
     * stand fills the first slot and staged the second; each image shows place_holder while
     * loading or on error, with that slot's own progress view.
     */
    fun setContent(suggestion: SuggestionData) {
        ImageLoaderLogic.load(suggestion.stand.imageId)
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .progress(findViewById<View>(R.id.first_image).findViewById(R.id.progress))
                .into(findViewById<View>(R.id.first_image).findViewById<CircleImageView>(R.id.img))
        findViewById<TextView>(R.id.first_txt).text = suggestion.stand.name

        ImageLoaderLogic.load(suggestion.staged.imageId)
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .progress(findViewById<View>(R.id.second_image).findViewById(R.id.progress))
                .into(findViewById<View>(R.id.second_image).findViewById<CircleImageView>(R.id.img))
        findViewById<TextView>(R.id.second_txt).text = suggestion.staged.name

    }

    /**
     * Both halves fade out together, and the success step starts only when the second half's fade
     * ends.
     */
    private fun manualMergeImages(reverse: Boolean){
        listener?.onActionStarted()
        findViewById<ConstraintLayout>(R.id.first).animate().alpha(0f)
        findViewById<ConstraintLayout>(R.id.second).animate().alpha(0f).withEndAction {
            displaySuccess(reverse)
        }
    }

    private fun displaySuccess(reverse: Boolean) {
        findViewById<ImageView>(R.id.merged).animate().alpha(1f)
        // The task cancels its own timer in its single run, so the non-daemon thread does not stay
        // alive.
        val timer = Timer("HideSuccessTimer", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                // TimerTask runs on the timer's thread, so the fade-out is posted back to the
                // view's UI thread.
                post {
                    findViewById<ImageView>(R.id.merged).animate().alpha(0f).withEndAction {
                        listener?.onActionCompleted(MergeActions.MERGE, reverse)
                    }
                }
            }
        }, 1000)
    }
}
