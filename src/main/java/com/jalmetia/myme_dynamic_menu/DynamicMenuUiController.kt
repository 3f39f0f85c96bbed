package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.ViewGroup
import java.util.concurrent.atomic.AtomicInteger

/**
 * Allows a menu item to control it's ViewHolder
 */
interface DynamicMenuUiController {
    /**
     * Items with the same id share a view type in the Recycler, so each controller class draws its
     * own id from idGenerator.
     */
    fun classId(): Int
    fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder

    fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel)

    fun clearLeftovers(viewHolder: DynamicMenuViewHolder)


    companion object {
        // used to make sure each view controller is seen uniquely by Recycler
        val idGenerator = AtomicInteger(0)
    }
}
