/*
 * Represents one selectable option of a multi-selection list, holding an integer value and an
 * optional label. Its chosen state lives entirely in the parent list, so isChosen, addChosen and
 * removeChosen all delegate there. Binding runs in a fixed order: set the title, style the row for
 * its current state, then attach click listeners. A click flips the choice, restyles the row and
 * re-attaches the listeners for the new state. It then posts an update request carrying the parent
 * id and JSON value, and signals the reset dialog when the parent's armNeedsReset is set.
 */
package com.jalmetia.myme_dynamic_menu

import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

// View type id shared by every multi selection option
private val classId = DynamicMenuUiController.idGenerator.incrementAndGet()

class MenuItemMultiSelectionOption(val parent: MenuItemMultiSelectionList,
                                   val value: Int,
                                   val label: String?
): DynamicMenuItem {
    override fun parent(): MenuItemMultiSelectionList = parent

    override fun uiController(): OptionUiController {
        return OptionUiController()
    }

    inner class OptionUiController: DynamicMenuUiController{
        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder {
            val view = inflater.inflate(R.layout.menu_item_list_child_multiple_selected_unselected, parent, false)

            return DynamicMenuViewHolder(view)
        }

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            val view = viewHolder.itemView

            initUi(view)
            refreshUi(view)
            updateViewListeners(view, viewModel)
        }

        private fun initUi(view: View){
            val title = view.findViewById<TextView>(R.id.title)
            // Falls back to the numeric value when there is no label, matching toString.
            title.text = label ?: value.toString()
        }

        private fun refreshUi(view: View){
            val viewGroup = view as ViewGroup
            // Registers a delayed transition on the row so the framework can animate the changes
            // made below.
            TransitionManager.beginDelayedTransition(viewGroup)

            // A chosen row uses the accent colour and fades its icon in over 200 ms. An unchosen
            // row uses the menu text colour and fades the icon out, so the icon keeps its place in
            // the layout but is invisible.
            if (isChosen()){
                val title = view.findViewById<TextView>(R.id.title)
                title.setTextColor(ContextCompat.getColor(viewGroup.context, R.color.colorAccent))

                val icon = view.findViewById<ImageView>(R.id.icon)
                icon.animate().alpha(1f).setDuration(200).start()
            }else{
                val title = view.findViewById<TextView>(R.id.title)
                title.setTextColor(ContextCompat.getColor(viewGroup.context, R.color.menu_txt_color))

                val icon = view.findViewById<ImageView>(R.id.icon)
                icon.animate().alpha(0f).setDuration(200).start()
            }
        }

        private fun updateViewListeners(view: View, viewModel: DynamicMenuViewModel){
            // Chosen at binding time; listeners are re-bound after every click
            val flipChoosing = when{ isChosen() -> ::removeChosen else -> ::addChosen}
            val viewListeners = object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // flipChoosing is fixed when the listener is bound. For example, an unchosen
                    // option binds addChosen, and the click makes it chosen, so the re-bind below
                    // swaps in removeChosen for the next tap.
                    flipChoosing()
                    refreshUi(view)
                    updateViewListeners(view, viewModel)
                    // The request carries the parent's whole selection, not just this option. For
                    // example, it sends the list id with "[1,3]".
                    viewModel.sendUpdateConfigRequests
                            .postValue(
                                    DynamicMenuViewModel.UpdateConfigRequest(
                                            parent.id,
                                            parent.currentValueAsString()))

                    if (parent.armNeedsReset){
                        viewModel.showDialogArmNeedsReset.signal()
                    }
                }

            }

            // The row and the icon share one listener, so a tap on either toggles once. Each later
            // binding replaces these listeners.
            view.setOnClickListener(viewListeners)
            view.findViewById<ImageView>(R.id.icon).setOnClickListener(viewListeners)
        }

        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {}

        override fun classId(): Int = classId
    }

    // The parent matches by value, so two options with equal values always report the same state.
    fun isChosen(): Boolean{
        return parent.isChosen(this)
    }

    fun addChosen(){
        parent.addChosen(this)
    }

    fun removeChosen(){
        parent.removeChosen(this)
    }

    // The parent's summary text uses this, so the name shown there matches the row title.
    override fun toString(): String {
        return label ?: value.toString()
    }
}
