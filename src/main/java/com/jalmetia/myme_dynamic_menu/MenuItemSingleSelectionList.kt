/*
 * Holds a set of options whose selection is stored as strings in currentValue, shared with each
 * option through isSelected. Its row shows the title and the text of the first selected option, or
 * empty text when none is selected. Tapping the row posts this list as the current menu, and
 * children exposes the options. currentValueAsString serialises the selection as JSON for update
 * requests.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson

class MenuItemSingleSelectionList (
    val id:String,
    val title:String,
    val armNeedReset:Boolean ,
    private val parent: DynamicMenuItem,
    val currentValue:ArrayList<String> = ArrayList(),
    val options: ArrayList<MenuItemSingleSelectionOption> = ArrayList()
):DynamicMenuItem {
    inner class ListUiController: DynamicMenuUiController {
        override fun classId(): Int = singleSelectionListClassId

        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder {
            return inflater.inflate(R.layout.menu_item_list,parent,false).let { DynamicMenuViewHolder(it)}
        }

        /**
         * There is nothing to clear, because populate replaces the click listener each time.
         */
        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {}

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            viewHolder.itemView.setOnClickListener {
                // This list becomes the current menu, and its children are the options.
                viewModel.currentMenu.postValue(this@MenuItemSingleSelectionList)
            }
            viewHolder.itemView.findViewById<TextView>(R.id.title).setText(title)
            viewHolder.itemView.findViewById<TextView>(R.id.chosen).
                setText(options.find { it.isSelected() }?.toShow() ?: "")
        }

    }

    override fun uiController(): ListUiController {
        return ListUiController()
    }

    override fun title(): String = title

    override fun parent(): DynamicMenuItem = parent
    fun currentValueAsString(): String {
        // Gson writes the list as a JSON array, so a single selection "fast" becomes ["fast"].
        return Gson().toJson(currentValue)
    }

   override fun children(): ArrayList<MenuItemSingleSelectionOption> = options

}
