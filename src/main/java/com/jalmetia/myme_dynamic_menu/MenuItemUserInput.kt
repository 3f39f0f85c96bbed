/*
 * Shows a configuration value that the user edits in a dialog and sends each edit to the view
 * model as an update request. Tapping an editable row posts the controller to
 * showDialogUserEnterValues. The dialog then calls the controller's InputHandler methods for
 * title, initial text and hint, and finally onInputReceived. populate has to run before any input
 * arrives, because it stores the view model that onInputReceived uses. The controller also keeps a
 * weak reference to its inflated row so it can refresh the shown text.
 */
package com.jalmetia.myme_dynamic_menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

private val classId = DynamicMenuUiController.idGenerator.incrementAndGet()

/** MenuItem whose value the user enters in a dialog */
class MenuItemUserInput(
        val title: String?,
        var currentValue: String?,
        val hint: String?,
        private val parent: DynamicMenuItem?,
        val armNeedsReset: Boolean,
        private val inputType: DynamicMenuUserInput.Type,
        val readOnly: Boolean,
        val id: String?) : DynamicMenuItem {

    override fun parent(): DynamicMenuItem? = parent
    override fun uiController() = UserInputUiController()

    // Assigned in populate; reading it earlier throws because it is lateinit.
    lateinit var viewModel: DynamicMenuViewModel

    inner class UserInputUiController : DynamicMenuUiController, DynamicMenuUserInput.InputHandler {

        override val inputType: DynamicMenuUserInput.Type get() = this@MenuItemUserInput.inputType

        override fun classId(): Int = classId

        override fun inflate(inflater: LayoutInflater, parent: ViewGroup): DynamicMenuViewHolder =
                DynamicMenuViewHolder(inflater.inflate(R.layout.menu_item_user_input, parent, false).also { view = WeakReference(it) })

        override fun populate(viewHolder: DynamicMenuViewHolder, viewModel: DynamicMenuViewModel) {
            this@MenuItemUserInput.viewModel = viewModel
            val context = viewHolder.itemView.context
            showTitle(viewHolder.itemView.findViewById(R.id.title))
            showText(viewHolder.itemView.findViewById(R.id.input))

            // Read-only rows get disabled colors, no edit icon and no click listener.
            if (readOnly) {
                viewHolder.itemView.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(context, R.color.menu_color_disabled))
                viewHolder.itemView.findViewById<TextView>(R.id.input).setTextColor(ContextCompat.getColor(context, R.color.menu_color_disabled))
                viewHolder.itemView.findViewById<ImageView>(R.id.edit).visibility = View.GONE
                return
            }

            // Colors and icon visibility are set again because a reused row may still carry the
            // read-only styling.
            viewHolder.itemView.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(context, R.color.menu_txt_color))
            viewHolder.itemView.findViewById<TextView>(R.id.input).setTextColor(ContextCompat.getColor(context, R.color.menu_txt_color))
            viewHolder.itemView.findViewById<ImageView>(R.id.edit).visibility = View.VISIBLE

            viewHolder.itemView.setOnClickListener {
                viewModel.showDialogUserEnterValues.postValue(this)
            }
        }

        override fun inputDialogTitle(context: Context): String = title ?: super.inputDialogTitle(context)
        override fun inputDialogInitialMsg(context: Context): String = currentValue ?: ""
        override fun inputDialogHint(context: Context): String = hint ?: super.inputDialogHint(context)
        override fun onInputReceived(input: String) {
            //store new value
            currentValue = input
            // id must be non-null for editable entries, or the non-null assertion throws here.
            viewModel.sendUpdateConfigRequests.postValue(DynamicMenuViewModel.UpdateConfigRequest(id!!, input))
            //update ui
            showText(view?.get()?.findViewById(R.id.input))
            if (armNeedsReset) viewModel.showDialogArmNeedsReset.signal()
        }

        private var view: WeakReference<View>? = null
        fun showTitle(v: TextView?) {
            v ?: return
            v.text = title ?: v.context.getString(R.string.unknown)
        }

        fun showText(v: TextView?) {
            v ?: return
            when (inputType) {
                // Password entries show a fixed string resource rather than the stored value; for
                // other types a null value leaves the field empty.
                DynamicMenuUserInput.Type.PASSWORD -> v.setText(R.string.password)
                else -> v.text = currentValue
            }
        }

        override fun clearLeftovers(viewHolder: DynamicMenuViewHolder) {
            //drop the click listener so a recycled row does not keep it
            viewHolder.itemView.setOnClickListener(null)
        }

    }
}
