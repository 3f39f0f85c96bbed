/*
 * Shows a boolean configuration value as a titled switch and sends each change to the view model
 * as an update request keyed by id. The value is kept as a string, so reads go through isChecked
 * and writes through currentValue(Boolean). populate styles and sets the switch before it attaches
 * the listener. clearLeftovers removes the listener so a reused row does not report changes for an
 * earlier entry.
 */
package com.jalmetia.myme_dynamic_menu

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat

private val classId = DynamicMenuUiController.idGenerator.incrementAndGet()

/** args:
 *      parent - should be my parent MenuItem
 *      currentValue - should be "true"-defined value
 *      armNeedsReset - showDialog on changing value OR not
 *      title - text shown next to the switch
 *      id - dbKey of the field to update, must be given unless readOnly
 */
class MenuItemSwitch(private val parent: DynamicMenuItem?,
                     var currentValue: String?,
                     val armNeedsReset: Boolean,
                     val title: String,
                     val id: String?,
                     val readOnly: Boolean) : DynamicMenuItem {

    // Checked only for the exact string "true"; null or any other text, such as "TRUE", shows as
    // unchecked.
    val isChecked get() = currentValue == "true"

    override fun parent(): DynamicMenuItem? = parent
    override fun uiController() = SwitchUiController()

    fun currentValue(checked: Boolean) = if (checked) "true" else "false"

    inner class SwitchUiController : DynamicMenuUiController {

        override fun classId(): Int = classId

        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder =
                DynamicMenuViewHolder(inflater.inflate(R.layout.menu_item_switch, parent, false))

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            val switch = viewHolder.itemView.findViewById<Switch>(R.id.switch_)
            switch.isEnabled = !readOnly
            viewHolder.itemView.findViewById<TextView>(R.id.title).text = title
            // Set before the listener is attached, so the binding itself sends no update request.
            viewHolder.itemView.findViewById<Switch>(R.id.switch_).isChecked = isChecked
            val colorId = if (readOnly) R.color.menu_color_disabled else R.color.menu_txt_color
            viewHolder.itemView.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(viewHolder.itemView.context, colorId))

            if (readOnly) return
            // Editable switches need id as the key of the update request; read-only ones have
            // already returned above and may have a null id.
            if (id == null) throw RuntimeException("can't update values to bluetooth when pressed - id (dbKey) must not be null!")

            viewHolder.itemView.findViewById<Switch>(R.id.switch_).setOnCheckedChangeListener { _, newValue ->
                currentValue = currentValue(newValue)
                // currentValue was just set to "true" or "false".
                viewModel.sendUpdateConfigRequests.postValue(DynamicMenuViewModel.UpdateConfigRequest(id, currentValue!!))
                if (armNeedsReset) viewModel.showDialogArmNeedsReset.signal()
            }
        }

        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {
            viewHolder.itemView.findViewById<Switch>(R.id.switch_).setOnCheckedChangeListener(null)
        }

    }
}
