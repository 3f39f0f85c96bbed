/*
 * Draws a rounded fast-scroll thumb on the right edge of a RecyclerView and, on the same list,
 * takes over touches that begin in a strip wider than the thumb. The constructor registers the
 * instance both as a decoration and as a touch listener, so creating it is enough. The dragging
 * flag links the two roles: it is set by a down inside the strip and cleared on up or cancel.
 */
package com.jalmetia.myme.customViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R

/**
 * A fast-scroll thumb along the list's end edge, with a touch area wider than the thumb: dragging
 * anywhere in that strip scrolls the list to the same fraction of its length.
 */
class WiderFastScroller(private val recyclerView: RecyclerView, context: Context) : RecyclerView.ItemDecoration(), RecyclerView.OnItemTouchListener {
    private val density = context.resources.displayMetrics.density
    /**
     * Sizes are dp turned into pixels. At density 3 the thumb is 18 by 144 px and the touch strip
     * is 120 px wide.
     */
    private val thumbWidth = 6 * density
    private val thumbHeight = 48 * density
    private val touchWidth = 40 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.gray600) }
    private var dragging = false

    init {
        recyclerView.addItemDecoration(this)
        recyclerView.addOnItemTouchListener(this)
    }

    private fun scrollable() = recyclerView.computeVerticalScrollRange() > recyclerView.height

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!scrollable()) return
        // coerceAtLeast(1) keeps the divisor positive when the scroll range equals the visible
        // extent.
        val range = (recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()).coerceAtLeast(1)
        val fraction = recyclerView.computeVerticalScrollOffset().toFloat() / range
        // The thumb's top moves between 0 and height minus thumbHeight, so the whole thumb stays
        // inside the list.
        val top = fraction * (recyclerView.height - thumbHeight)
        val right = recyclerView.width.toFloat()
        c.drawRoundRect(right - thumbWidth, top, right, top + thumbHeight, thumbWidth / 2, thumbWidth / 2, paint)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN && scrollable() && e.x >= rv.width - touchWidth) {
            dragging = true
            scrollTo(e.y)
        }
        // While dragging is true, this returns true, so the list keeps handing the gesture to
        // onTouchEvent.
        return dragging
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.action) {
            MotionEvent.ACTION_MOVE -> scrollTo(e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    private fun scrollTo(y: Float) {
        val count = recyclerView.adapter?.itemCount ?: return
        if (count == 0) return
        val fraction = (y / recyclerView.height).coerceIn(0f, 1f)
        // The finger's y, as a fraction of the list height, picks the item. With 100 items and y
        // at half the height, the list goes to position 49.
        recyclerView.scrollToPosition(((count - 1) * fraction).toInt())
        recyclerView.invalidate()
    }
}
