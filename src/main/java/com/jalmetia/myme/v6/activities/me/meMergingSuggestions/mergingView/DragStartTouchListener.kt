/*
 * Starts a drag on each touch event it receives, putting the touched view's id as text in both the
 * clip label and the clip item, and passing the view id as local state.
 */
package com.jalmetia.myme.v6.activities.me.meMergingSuggestions.mergingView

import android.content.ClipData
import android.content.ClipDescription
import android.view.MotionEvent
import android.view.View

internal object DragStartTouchListener:View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val item = ClipData.Item(v.id.toString())
        // The label carries the id because MergingView reads it from clipDescription, which every
        // drag event has, including ACTION_DRAG_STARTED.
        val dataToDrag= ClipData(v.id.toString(), arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),item)
        val shadow = View.DragShadowBuilder(v)
        v.startDrag(dataToDrag,shadow,v.id,0)
        return true
    }
}
