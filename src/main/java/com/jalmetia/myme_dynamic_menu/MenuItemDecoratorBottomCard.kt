package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * we use the bottom UI controller as to not have to add yet another class to keep track.
 */
class MenuItemDecoratorBottomCard : DynamicMenuItem, DynamicMenuUiController {

    /**
     * Always top level, with no parent item.
     */
    override fun parent(): Nothing? = null

    /**
     * Acts as its own controller, so every call returns this same instance.
     */
    override fun uiController(): MenuItemDecoratorBottomCard = this

    override fun classId(): Int = menuItemDecoratorBottomCardClassId

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder {
        val itemView = inflater.inflate(R.layout.menu_ending_card, parent, false)
        return DynamicMenuViewHolder(itemView)
    }

    /**
     * The card is a static layout, so nothing is bound or cleared.
     */
    override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {
    }

    override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
    }
}
