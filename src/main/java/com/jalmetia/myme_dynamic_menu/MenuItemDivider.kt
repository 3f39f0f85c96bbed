/*
 * Represents a group divider with an optional title under an optional parent item. Each
 * uiController() call builds a new inner controller that inflates the divider layout. On populate,
 * the controller writes the outer title into the divider text view and hides that view when the
 * title is null or blank.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

// View type id shared by every divider
private val classId = DynamicMenuUiController.idGenerator.incrementAndGet()

class MenuItemDivider(val title: String?, private val parent: DynamicMenuItem?): DynamicMenuItem {

    override fun parent(): DynamicMenuItem? = parent

    override fun uiController(): ButtonUiController {
        return ButtonUiController()
    }

    inner class ButtonUiController: DynamicMenuUiController{

        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder {
            val view = inflater.inflate(R.layout.menu_item_group_divider, parent, false)
            return DynamicMenuViewHolder(view)
        }

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            val view = viewHolder.itemView

            val textView = view.findViewById<TextView>(R.id.divider)
            textView.text = title ?: ""
            // A null title becomes empty text, and a null, empty or whitespace-only title hides
            // the text view entirely, so the divider shows only its layout.
            textView.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {}

        override fun classId(): Int = classId
    }
}
