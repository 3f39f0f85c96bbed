/*
 * Represents one choice inside a single selection list and stores no selection state of its own.
 * isSelected reads whether the parent's currentValue contains this option's value. The row shows
 * the label, or the value if there is none, with a radio icon and a tint chosen by selection. A
 * tap calls selectMe, which replaces the parent's selection, posts an update request with the
 * parent's id, optionally signals the arm reset dialog, and posts the parent as the current menu.
 */
package com.jalmetia.myme_dynamic_menu

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

class MenuItemSingleSelectionOption(
    val value:String,
    val label: String?,
    private val parent: MenuItemSingleSelectionList
): DynamicMenuItem {
    override fun uiController(): OptionUiController {
        return OptionUiController()
    }

    /**
     * The selection is read from the parent on each call, so a change made by a sibling shows up
     * on the next populate.
     */
    fun isSelected() :Boolean = parent.currentValue.contains(value)
    /**
     * A null label falls back to the raw value.
     */
    fun toShow() :String  =  label ?: value

    override fun parent(): MenuItemSingleSelectionList = parent



    inner class OptionUiController : DynamicMenuUiController {
        override fun classId(): Int = singleSelectionOptionClassId

        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder {
            return inflater.inflate(R.layout.menu_item_list_child_single_selected_unselected
                ,parent,false).let { DynamicMenuViewHolder(it)}
        }

        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {
            // Without this, a recycled row would still select the option it showed before.
            viewHolder.itemView.setOnClickListener(null)
        }

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            viewHolder.itemView.setOnClickListener { selectMe(viewModel) }
            viewHolder.itemView.findViewById<TextView>(R.id.title).setText(toShow())
            viewHolder.itemView.findViewById<TextView>(R.id.title)
                .setTextColor(ContextCompat.getColor(viewHolder.itemView.context, getTint(isSelected())))

            viewHolder.itemView.findViewById<ImageView>(R.id.icon)
                .setColorFilter(ContextCompat.getColor(viewHolder.itemView.context, getTint(isSelected())) ,PorterDuff.Mode.SRC_IN)
            viewHolder.itemView.findViewById<ImageView>(R.id.icon)
                .setImageResource(getIconRes(isSelected()) )

        }

        private fun getIconRes(selected: Boolean): Int {
            return if(selected)
                R.drawable.ic_radio_button_checked_black_24dp
            else
                R.drawable.ic_radio_button_unchecked_black_24dp
        }

        private fun getTint(selected: Boolean): Int {
            return if(selected)
                R.color.menu_color_chosen
            else
                R.color.menu_color_disabled
        }
    }

    internal fun selectMe(viewModel: DynamicMenuViewModel) {
        // Tapping the option that is already chosen sends nothing and leaves currentMenu
        // unchanged.
        if(isSelected())
            return
        // Clearing before adding leaves exactly one value in the parent's selection.
        parent.currentValue.clear()
        parent.currentValue.add(value)
        // The request is built after the list changes, so the JSON already holds the new value.
        viewModel.sendUpdateConfigRequests.postValue(
            DynamicMenuViewModel.UpdateConfigRequest(
                parent.id,
                parent.currentValueAsString()
            )
        )
        if (parent.armNeedReset)
            viewModel.showDialogArmNeedsReset.signal()
        // The parent list is posted again so that observers of currentMenu see it with the updated
        // selection.
        viewModel.currentMenu.postValue(parent)
    }
}
