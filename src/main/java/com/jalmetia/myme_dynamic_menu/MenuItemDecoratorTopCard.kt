/*
 * Supplies a fixed top card for the dynamic menu. The item is its own UI controller and has no
 * parent. It inflates the starting card layout, binds no data and has nothing to clear.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.ViewGroup

// View type id shared by every top card
private val classId = DynamicMenuUiController.idGenerator.incrementAndGet()

class MenuItemDecoratorTopCard: DynamicMenuItem, DynamicMenuUiController {

    override fun parent(): Nothing? = null

    // Returns the item itself, so every call yields the same controller instance.
    override fun uiController(): MenuItemDecoratorTopCard {
        return this
    }

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder {
        val view = inflater.inflate(R.layout.menu_starting_card, parent, false)
        return DynamicMenuViewHolder(view)
    }

    override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) { }

    override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {}

    override fun classId(): Int = classId
}
