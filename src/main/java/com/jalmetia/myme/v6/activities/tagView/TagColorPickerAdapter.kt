/*
 * A RecyclerView adapter that shows one tinted circle for each entry in CustomColors.colors and
 * passes item clicks to an ItemClickListener with the clicked adapter position. It keeps the
 * holder bound at each position in holders, so that setSelectionToPosition can later swap that
 * circle between a black-stroke background (selected) and one whose stroke matches its fill
 * (unselected). initialColor is a position index, not a color value, and should be set through
 * setInitialColor before binding, so that this circle is first drawn as selected.
 */
package com.jalmetia.myme.v6.activities.tagView

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.myme.R

class TagColorPickerAdapter internal constructor(private val context: Context) : RecyclerView.Adapter<TagColorPickerAdapter.ViewHolder>() {
    private var mInflater: LayoutInflater
    /**
     * Indexed by adapter position; each slot holds the last holder bound there.
     */
    private val holders:ArrayList<ViewHolder>
    private var mClickListener: ItemClickListener? = null
    /**
     * Compared with the adapter position in onBindViewHolder, so it selects a palette index.
     */
    private var initialColor: Int = 0

    init {
        this.mInflater = LayoutInflater.from(context)
        this.holders = ArrayList()
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): ViewHolder {
        val view = mInflater.inflate(R.layout.color_circle_item, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
    ) {
        var unwrappedDrawable: Drawable? =
                ContextCompat.getDrawable(context, R.drawable.circle_color_not_selected)?.mutate()
        if(unwrappedDrawable!=null) {
            DrawableCompat.setTint(unwrappedDrawable!!, getColorInPosition(position)!!)
            holder.circle.background = unwrappedDrawable
        }

        // Pads the list until the index exists, then overwrites it; binding position 3 into an
        // empty list adds four entries and then sets slot 3.
        while (holders.size <= position) holders.add(holder)
        holders[position] = holder
        // Drawn after the plain background so the initial choice shows the black stroke.
        if(position==initialColor) setBackgroundWithStroke(position)
    }

    fun getColorInPosition(position:Int): Int{
        // The palette holds color resource ids, which are resolved here to ARGB values.
        return ContextCompat.getColor(context, CustomColors.colors[position])
    }

    override fun getItemCount(): Int {
        return CustomColors.colors.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var circle: ImageView

        init {
            circle = itemView.findViewById(R.id.circle_color_item)
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }
    }

    fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    fun setSelectionToPosition(position: Int, selected: Boolean) {
        // Positions that were never bound have no holder yet and are skipped.
        if (position < holders.size) {
            if (selected){
                setBackgroundWithStroke(position)
            }
            else{
                setBackgroundWithoutStroke(position)
            }
        }
    }

    private fun setBackgroundWithStroke(position: Int) {
        holders[position].circle.background = getCircleWithColorAndStroke(position, Color.BLACK)
    }

    private fun setBackgroundWithoutStroke(position: Int) {
        // A stroke in the fill color makes the circle look unselected while keeping the same shape
        // and size.
        holders[position].circle.background = getCircleWithColorAndStroke(position, this.getColorInPosition(position))
    }

    fun setInitialColor(newColor: Int) {
        initialColor = newColor
    }

    private fun getCircleWithColorAndStroke(position: Int, colorStroke: Int): GradientDrawable {
        val circle = GradientDrawable()
        circle.setColor(getColorInPosition(position))
        circle.shape = GradientDrawable.OVAL
        // The stroke is 5 pixels wide.
        circle.setStroke(5, colorStroke)
        // Copies the intrinsic size of the current background so the swap keeps the circle's size;
        // this needs the holder at this position to have been bound first.
        circle.setSize(holders[position].circle.background.intrinsicWidth , holders[position].circle.background.intrinsicHeight)
        return circle
    }
}
