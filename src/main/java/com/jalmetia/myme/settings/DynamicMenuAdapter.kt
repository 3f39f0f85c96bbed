/*
 * Shows the children of the view model's current menu in a RecyclerView. Each child's ui
 * controller provides its view type, inflates its holder and fills it. The observer registered in
 * init replaces currentMenu and redraws the whole list on every non-null change. Until the first
 * menu arrives, the list reports zero items.
 */
package com.jalmetia.myme.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.myme_dynamic_menu.DynamicMenuItem
import com.jalmetia.myme_dynamic_menu.DynamicMenuViewHolder
import com.jalmetia.myme_dynamic_menu.DynamicMenuViewModel

class DynamicMenuAdapter(lifecycleOwner: LifecycleOwner, private val viewModel: DynamicMenuViewModel)
    : androidx.recyclerview.widget.RecyclerView.Adapter<DynamicMenuViewHolder>() {

    init {
        viewModel.currentMenu.observe(lifecycleOwner, Observer{
            it?.let{
                currentMenu = it
                notifyDataSetChanged()
            }
        })
    }
    /**
     * This must stay a lateinit var because it is only assigned inside the observer. getItemCount
     * checks isInitialized before touching it.
     */
    lateinit var currentMenu: DynamicMenuItem // Set from the view model's current menu whenever it changes

    private fun child(i: Int) : DynamicMenuItem {
        // elementAt walks the children collection by position.
        return currentMenu.children().elementAt(i)
    }

    override fun getItemCount(): Int {
        return if (::currentMenu.isInitialized){
            currentMenu.children().size
        } else {
            0
        }
    }

    override fun getItemViewType(i: Int): Int {
        // The view type is the controller's classId, so children sharing a classId share recycled
        // holders.
        return child(i).uiController().classId()
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): DynamicMenuViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        // The first child whose classId matches the view type does the inflating. A match always
        // exists for types produced by getItemViewType on the same menu; otherwise first throws
        // NoSuchElementException.
        return currentMenu
                .children()
                .first{it.uiController().classId() == i}
                .uiController()
                .inflate(layoutInflater, parent)
    }

    override fun onBindViewHolder(holder: DynamicMenuViewHolder, i: Int) {
        val controller = child(i).uiController()
        // clearLeftovers runs before populate because a recycled holder may still show content
        // from an earlier item.
        controller.clearLeftovers(holder)
        controller.populate(holder, viewModel)
    }
}
