/*
 * A selectable check control: it inflates the selection_view layout into itself, and a tap on its
 * image flips the state through selectedState, which routes to select or deselect. Those two store
 * the flag, call the optional listener and then swap the image background.
 */
package com.jalmetia.myme.v6.activities.selectionView

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.jalmetia.myme.R

class SelectionView : ConstraintLayout {

    private var listener: OnSelectionChangesListener? = null

    /**
     * Reading returns selectionState. Writing always goes through select or deselect, so the
     * listener fires even when the value does not change.
     */
    var selectedState: Boolean
        get() = selectionState
        set(state) = if (state) {
            select()
        } else {
            deselect()
        }

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.selection_view, this)
        findViewById<ImageView>(R.id.selection_image).setOnClickListener {
            selectedState = !selectionState
        }
    }

    /**
     * Each constructor repeats the same inflate and click wiring, so a change here must be made in
     * all three.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(context, R.layout.selection_view, this)
        findViewById<ImageView>(R.id.selection_image).setOnClickListener {
            selectedState = !selectionState
        }
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        inflate(context, R.layout.selection_view, this)
        findViewById<ImageView>(R.id.selection_image).setOnClickListener {
            selectedState = !selectionState
        }
    }

    fun select() {
        selectionState = true
        // The listener runs before the background drawable is swapped.
        listener?.onSelectionChanges(selectionState)
        findViewById<ImageView>(R.id.selection_image).background = ContextCompat.getDrawable(context, R.drawable.ic_round_checked)
    }

    fun deselect() {
        selectionState = false
        listener?.onSelectionChanges(selectionState)
        findViewById<ImageView>(R.id.selection_image).background = ContextCompat.getDrawable(context, R.drawable.ic_round_unchecked)
    }

    fun setOnSelectionChangesListener(listener: OnSelectionChangesListener?) {
        this.listener = listener
    }

    /**
     * Writing this field directly updates neither the drawable nor the listener; only select and
     * deselect do both.
     */
    internal var selectionState: Boolean = false
}
