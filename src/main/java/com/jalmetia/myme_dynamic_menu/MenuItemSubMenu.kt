/*
 * Describes a menu entry that holds child items and, when tapped, makes itself the menu being
 * shown. Children are kept in a list filled through addChild, and the inner controller inflates
 * the submenu row, writes the title and posts the owning entry to the view model's currentMenu.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * Drawn once from the shared generator when the file's top-level values are initialized, so every
 * submenu row reports the same class id.
 */
private val classId = DynamicMenuUiController.idGenerator.incrementAndGet()

class MenuItemSubMenu(private val parent: DynamicMenuItem?,
                      private val title: String) : DynamicMenuItem {

    override fun parent(): DynamicMenuItem? = parent
    override fun title(): String = title
    override fun uiController() = SubMenuUiController()

    //children
    val children = arrayListOf<DynamicMenuItem>()
    override fun children() = children
    override fun addChild(child: DynamicMenuItem) {
        children.add(child)
    }

    inner class SubMenuUiController : DynamicMenuUiController {

        override fun classId(): Int = classId

        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder =
                DynamicMenuViewHolder(inflater.inflate(R.layout.menu_item_submenu, parent, false))

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            viewHolder.itemView.findViewById<TextView>(R.id.title).text = title
            val open = { viewModel.currentMenu.postValue(this@MenuItemSubMenu) }
            viewHolder.itemView.findViewById<ImageView>(R.id.go_to).setOnClickListener { open() }
            viewHolder.itemView.setOnClickListener { open() }
        }

        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {
            //nothing to do
        }

    }
}
