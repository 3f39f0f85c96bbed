/*
 * Builds a modal color picker with a six-column grid of TagColorPickerAdapter swatches and a
 * preview circle above it that is tinted to the current pick. The pick is an adapter position, not
 * a color value. It starts at the group's colorOffset, or at 0 when that is -1, and changes with
 * each tap. The position is passed to completion only when the positive button is pressed;
 * cancelling never calls completion. The built AlertDialog goes to
 * Dialogs.showAndAutomaticlyDismissInOnStop with the lifecycle, and that call's result is
 * returned.
 */
package com.jalmetia.myme.v6.activities.tagView

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs

object TagColorPickerDialog {

    fun showColorPickerDialog(
        viewModel: TagViewModel,
        context: Context, lifecycle: Lifecycle,
        title:String? = null,
        message:String? = null,
        completion: (Int) -> Unit
    ): DialogInterface {
        // Holds a grid position, not a color. The click listener and the pick button both capture
        // this variable, so the pick button reports the last tapped position.
        var selectedColor: Int

        var layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null)
        val adapter  = TagColorPickerAdapter( context )





        // -1 marks a group without a color, so position 0 is preselected. For example, colorOffset
        // 4 opens with the fifth swatch selected and shown in the preview.
        if (viewModel.group.colorOffset != -1) {
            selectedColor = viewModel.group.colorOffset
            initMainCircle(context, adapter,selectedColor, layout)
        } else {
            selectedColor = 0
            initMainCircle(context, adapter,selectedColor, layout)
        }
        adapter.setInitialColor(selectedColor)

        adapter.setClickListener(object : TagColorPickerAdapter.ItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Every position is deselected before the tapped one is marked, so only the tapped
                // swatch remains selected.
                for (i in 0 until adapter.itemCount) {
                    adapter.setSelectionToPosition(i,false)
                }
                adapter.setSelectionToPosition(position,true)
                // selectedColor changes only if this drawable resource loads; otherwise the tap
                // updates the selection but not the preview or the result.
                val drawable = ContextCompat.getDrawable(context, R.drawable.circle_color_not_selected)
                drawable?.let{
                    DrawableCompat.setTint(it, adapter.getColorInPosition(position))

                    layout.findViewById<View>(R.id.circle_color).background = drawable
                    selectedColor = position
                }
            }

        })

        val recyclerView:RecyclerView = layout.findViewById(R.id.color_picker_recycler_view)
        val numberOfColumns = 6
        val gridLayoutManager =  GridLayoutManager(context, numberOfColumns)
        recyclerView.layoutManager = gridLayoutManager
        layout.findViewById<RecyclerView>(R.id.color_picker_recycler_view).adapter = adapter


        val alert: AlertDialog.Builder = AlertDialog.Builder(context)
        alert.setView(layout)
        if (title != null)alert.setTitle(title)
        if (message != null)alert.setMessage(message)

        // The pick button hands completion the position index, which callers must map to a color
        // themselves.
        alert.setPositiveButton(context.getString(R.string.pick)) { _, _ ->
            completion.invoke(selectedColor)
        }
        alert.setCancelable(true)
        alert.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.cancel()
            // do not run completion on cancel
        }
        val dialog = alert.create()
        return Dialogs.showAndAutomaticlyDismissInOnStop(lifecycle, dialog)
    }

    /**
     * Tints the preview circle with the adapter's color at the given position. If the drawable
     * cannot be loaded, the background is left unchanged.
     */
    private fun initMainCircle(context: Context,adapter: TagColorPickerAdapter, selectedColor: Int ,layout: View) {
        val drawable = ContextCompat.getDrawable(context, R.drawable.circle_color_not_selected)
        drawable?.let {
            DrawableCompat.setTint(it, adapter.getColorInPosition(selectedColor))

            layout.findViewById<View>(R.id.circle_color).background = it
        }
    }

}
