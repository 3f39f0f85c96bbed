/*
 * Maps a Double range onto an integer SeekBar so that bar progress counts whole steps from min.
 * The conversion is progress = round((value - min) / step) and value = min + progress * step. For
 * example, with min 0.5, step 0.5 and max 3, the bar gets max 5, and progress 2 stands for 1.5.
 * populate draws the title, bar and label, then attaches a listener that keeps currentValue and
 * the label in step with the bar. A request is posted only when a touch ends at a new position.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.roundToInt

class MenuItemSeekBar(
    val title: String,
    private val parent: DynamicMenuItem?,
    val id:String,
    val armNeedReset: Boolean,
    var currentValue: Double?,
    private val min: Double,
    val max: Double,
    private val step: Double,
    val format:String
) : DynamicMenuItem {
    override fun uiController() = SeekBarUiController()

    /**
     * Inverse of seekBarProgress; with min 1 and step 0.25, progress 4 gives 2.0.
     */
    internal fun value(progress: Int) = min + (progress * step)
    /**
     * Rounds to the nearest step, so with min 0 and step 0.5 the value 1.2 gives progress 2, which
     * maps back to 1.0.
     */
    private fun seekBarProgress(value: Double) = ((value - min) / step).roundToInt()


    inner class SeekBarUiController : DynamicMenuUiController {
        override fun classId(): Int = seekBarClassId

        override fun inflate(
            inflater: LayoutInflater,
            parent: ViewGroup
        ): DynamicMenuViewHolder {
            return inflater.inflate(R.layout.menu_item_seek_bar, parent, false)
                .run { DynamicMenuViewHolder(this) }
        }

        override fun clearLeftovers(viewHolder:DynamicMenuViewHolder) {
            // Removes the listener so that a recycled view stops writing into the previous item's
            // currentValue.
            viewHolder.itemView.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(null)
        }

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            viewHolder.itemView.findViewById<TextView>(R.id.title).setText(title)
            viewHolder.itemView.findViewById<SeekBar>(R.id.seekBar).max = seekBarProgress(max)
            // The progress is set before the listener is attached below, so filling the row sends
            // no update request.
            viewHolder.itemView.findViewById<SeekBar>(R.id.seekBar).progress = seekBarProgress(currentValue!!)

            // The label shows the stored value, which can sit between steps, rather than the
            // rounded progress.
            updateUi(viewHolder.itemView, currentValue!!)

            viewHolder.itemView.findViewById<SeekBar>(R.id.seekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // Holds the position at the start of the latest touch, for onStopTrackingTouch
                    // to compare against.
                    private var progressStartTouch =
                        viewHolder.itemView.findViewById<SeekBar>(R.id.seekBar).progress

                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // fromUser is not checked, so programmatic progress changes also overwrite
                        // currentValue.
                        currentValue = value(progress)
                        updateUi(viewHolder.itemView, value(progress))
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        progressStartTouch = seekBar.progress
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        // Only report when the drag actually changed the position
                        if (seekBar.progress == progressStartTouch)
                            return
                        // The value is sent as the Double's text, so 1.5 becomes "1.5".
                        viewModel.sendUpdateConfigRequests.postValue(
                            DynamicMenuViewModel.UpdateConfigRequest(
                                id,
                                currentValue!!.toString()
                            )
                        )

                        if (armNeedReset)
                            viewModel.showDialogArmNeedsReset.signal()
                    }
                })
        }

        internal fun updateUi(
            itemView: View,
            value: Double
        ) {
            itemView.findViewById<TextView>(R.id.format)
                .setText( format(format,value) )
            val lp = itemView.findViewById<TextView>(R.id.format)
                .layoutParams as ConstraintLayout.LayoutParams
            // Moves the label along the bar, e.g. value 5 with min 0 and max 10 gives bias 0.5, the centre.
            lp.horizontalBias = ((value - min) / (max - min)).toFloat()
            itemView.findViewById<TextView>(R.id.format).layoutParams = lp
        }
    }

    init {
        // Runs after the constructor, so a null start value becomes min; the !! uses in populate
        // rely on this.
        if (currentValue==null)
            currentValue = min
    }

    override fun title(): String = title

    override fun parent(): DynamicMenuItem? = parent
}
