/*
 * A menu entry shown as a button labelled with its title. A click posts a BLE request with its
 * path and method to the view model and, when needReset is set, also signals the arm-reset dialog.
 * Its UI controller is an inner class, so it reads the item's fields directly.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button

class MenuItemButton(val title: String,
                     private val parent: DynamicMenuItem?,
                     val needReset: Boolean,
                     val method: String,
                     val path: String) : DynamicMenuItem {

    override fun parent(): DynamicMenuItem? = parent

    override fun uiController(): ButtonUiController = ButtonUiController()


    inner class ButtonUiController : DynamicMenuUiController {
        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder {
            val itemView = inflater.inflate(R.layout.menu_item_button, parent, false)
            return DynamicMenuViewHolder(itemView)
        }

        override fun classId(): Int = menuItemButtonClassId

        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {
        }

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            viewHolder.itemView.findViewById<Button>(R.id.button).text = title
            viewHolder.itemView.findViewById<Button>(R.id.button).setOnClickListener {
                viewModel.sendBleRequests.postValue(DynamicMenuViewModel.BleRequests(path, method))
                // The request is posted before the reset signal, and both fire on every click.
                if(needReset) viewModel.showDialogArmNeedsReset.signal()
            }
        }
    }
}
