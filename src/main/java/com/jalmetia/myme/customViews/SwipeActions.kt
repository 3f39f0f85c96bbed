/*
 * Attaches an ItemTouchHelper so that rows can be swiped in one direction to trigger an action,
 * painting a colored strip and an icon in the space the moving row uncovers. setSwipeForAction
 * does all the work. swipeToDelete fixes red, the delete icon and START, and the RecyclerView
 * extensions only forward to the plain functions.
 */
package com.jalmetia.myme.customViews

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R

/**
 * Lets a row be swiped toward direction (ItemTouchHelper.START or END) where canSwipeLeft allows it
 * for its adapter position; the swipe shows the color and icon behind the row and hands the position
 * to onSwipeLeft.
 */
fun setSwipeForAction(
    recyclerView: RecyclerView,
    @DrawableRes icon: Int,
    @ColorRes color: Int,
    direction: Int,
    canSwipeLeft: (Int) -> Boolean,
    onSwipeLeft: (Int) -> Unit
) {
    val context = recyclerView.context
    // The background and icon are created once and reused for every row and frame. Each draw only
    // moves their bounds.
    val background = ColorDrawable(ContextCompat.getColor(context, color))
    // getDrawable can return null. In that case only the colored strip is drawn.
    val iconDrawable = ContextCompat.getDrawable(context, icon)
    // Drag directions are 0, so rows cannot be reordered. Only a swipe toward direction is
    // enabled.
    ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, direction) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        // ItemTouchHelper asks this for each row. The answer, 0 or direction, decides whether that
        // row may be swiped at all.
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val position = viewHolder.adapterPosition
            // A holder with no adapter position, such as one being removed, never reaches
            // canSwipeLeft and cannot be swiped.
            return if (position != RecyclerView.NO_POSITION && canSwipeLeft(position)) direction else 0
        }

        // The position is read when the swipe completes. onSwipeLeft receives it whatever swipeDir
        // is.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) = onSwipeLeft(viewHolder.adapterPosition)

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            val row = viewHolder.itemView
            // A negative dX means the row moves left, so the strip runs from the shifted right
            // edge to the row's right edge. For example, right 1000 and dX -300 give 700 to 1000.
            // Otherwise the strip runs from left to left + dX.
            val left = if (dX < 0) row.right + dX.toInt() else row.left
            val right = if (dX < 0) row.right else row.left + dX.toInt()
            background.setBounds(left, row.top, right, row.bottom)
            background.draw(c)
            iconDrawable?.let {
                // Centers the icon vertically: a 120 px row and a 48 px icon give margin 36. The
                // same margin sets its distance from the side edge.
                val margin = (row.height - it.intrinsicHeight) / 2
                val iconLeft = if (dX < 0) row.right - margin - it.intrinsicWidth else row.left + margin
                it.setBounds(iconLeft, row.top + margin, iconLeft + it.intrinsicWidth, row.top + margin + it.intrinsicHeight)
                // The icon appears only once the strip is wider than icon plus margin. With the
                // numbers above, that is 84 px.
                if (right - left > it.intrinsicWidth + margin) it.draw(c)
            }
            // The background is painted first, and super then draws the row itself shifted by dX.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }).attachToRecyclerView(recyclerView)
}

@JvmName("setSwipeForActionOn")
fun RecyclerView.setSwipeForAction(@DrawableRes icon: Int, @ColorRes color: Int, direction: Int,
                                   canSwipeLeft: (Int) -> Boolean, onSwipeLeft: (Int) -> Unit) =
    setSwipeForAction(this, icon, color, direction, canSwipeLeft, onSwipeLeft)

/**
 * A swipe toward the start edge, over red with the delete icon, hands the row's position to onSwiped.
 */
fun swipeToDelete(recyclerView: RecyclerView, canSwipe: (Int) -> Boolean, onSwiped: (Int) -> Unit) =
    setSwipeForAction(recyclerView, R.drawable.ic_delete_forever_black_24dp, R.color.red, ItemTouchHelper.START, canSwipe, onSwiped)

@JvmName("swipeToDeleteOn")
fun RecyclerView.swipeToDelete(canSwipe: (Int) -> Boolean, onSwiped: (Int) -> Unit) = swipeToDelete(this, canSwipe, onSwiped)
