/*
 * Shows one person's reminders in a RecyclerView as a fixed input row for a new reminder, followed
 * by one row per reminder. The constructor subscribes to the view model's reminder LiveData, and
 * each emitted list goes through update. Update wraps the reminders as adapter items and hands
 * them to ListAdapter, which diffs the new list against the previous one with Callback.
 * getItemViewType and onCreateViewHolder must agree on the 0 and 1 view type codes. User actions
 * flow the other way: the add button and each completion checkbox call the view model.
 */
package com.jalmetia.myme.v6.activities.personView.personReminders

import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.lib_reminders.Reminder
import com.jalmetia.myme.R

class PersonRemindersAdapter(lifeCycleOwner: LifecycleOwner, val viewModel: PersonRemindersViewModel):
    ListAdapter<PersonRemindersAdapter.ReminderAdapterItem,
        PersonRemindersAdapter.ReminderViewHolder>(Callback()) {

    init {
        // Observation is tied to the owner's lifecycle; a null emission is skipped, so the current
        // rows stay.
        viewModel.reminders().observe(lifeCycleOwner, Observer<List<Reminder>> { reminders ->
            reminders?.let {
                val items = reminders.toMutableList()
                update(items)
            }
        })
    }

    fun data(position: Int): Reminder? {
        val item = getItem(position)
        // Position 0 is the input row, so it yields null; only ReminderItem entries carry a
        // Reminder.
        return (item as? ReminderAdapterItem.ReminderItem)?.data
    }

    fun update(items: MutableList<Reminder>?) {
        // The input row is always first, even when items is null or empty, so reminders sit at
        // positions 1 and up. For example, three reminders give a four-item list.
        val listItems = mutableListOf<ReminderAdapterItem>(ReminderAdapterItem.NewReminderItem)
        items?.let {
            listItems.addAll(items.map { reminder ->  ReminderAdapterItem.ReminderItem(reminder) })
        }

        submitList(listItems)
    }

    /**
     * The id is the diff key used by Callback.areItemsTheSame; a reminder item uses its reminder's
     * id.
     */
    sealed class ReminderAdapterItem(val id: String) {
        object NewReminderItem: ReminderAdapterItem("new_reminder_item")
        data class ReminderItem(val data: Reminder): ReminderAdapterItem(data.id)
    }

    class ReminderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // View types: 0 = "create reminder" row, 1 = existing reminder row
     override fun getItemViewType(position: Int): Int {

        val item = getItem(position)
        return when (item) {
            is ReminderAdapterItem.NewReminderItem -> 0
            is ReminderAdapterItem.ReminderItem -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.item_create_reminder, parent, false)
                // This listener is set once when the row is created, because the input row has no
                // per-position data to rebind. Empty text turns the hint red instead of adding;
                // otherwise the text goes to the view model and the field is cleared.
                view.findViewById<ImageView>(R.id.add_btn).setOnClickListener {
                    val text = view.findViewById<EditText>(R.id.new_reminder_text)
                    if (text.text.isEmpty()) {
                        text.setHintTextColor(ContextCompat.getColor(view.context, R.color.red))
                    }else {
                        viewModel.addReminder(text.text.toString())
                        text.text.clear()
                    }
                }

                view.findViewById<EditText>(R.id.new_reminder_text).addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        val text = view.findViewById<EditText>(R.id.new_reminder_text)
                        // Any edit, including the clear after a successful add, resets the hint to
                        // gray.
                        text.setHintTextColor(ContextCompat.getColor(view.context, R.color.hint_gray))
                    }

                    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
                ReminderViewHolder(view)
            }
            1 -> {
                val view = inflater.inflate(R.layout.item_reminder, parent, false)
                ReminderViewHolder(view)
            }
            else -> {
                throw RuntimeException("should only get values emitted from getItemViewType(position:) !")
            }
        }
    }

    override fun onBindViewHolder(holder: ReminderViewHolder, position: Int) {

        val item = getItem(position)
        when (item) {
            is ReminderAdapterItem.NewReminderItem -> {

            }
            is ReminderAdapterItem.ReminderItem -> {
                val reminder = item.data
                holder.itemView.run {
                    val text = findViewById<TextView>(R.id.text)
                    text.text = reminder.reminderText
                    if (reminder.dateClosed != null) {
                        // The strike-through flag is set or removed in both cases because a
                        // recycled view keeps the paint flags from its previous binding.
                        text.paintFlags = text.paintFlags.or(Paint.STRIKE_THRU_TEXT_FLAG)
                    }else {
                        text.paintFlags = text.paintFlags.and(Paint.STRIKE_THRU_TEXT_FLAG.inv())
                    }
                    val cb = findViewById<CheckBox>(R.id.completed)
                    // Detach the listener of a previously bound reminder before changing the state
                    cb.setOnCheckedChangeListener(null)
                    cb.isChecked = reminder.dateClosed != null
                    // The lambda captures this binding's reminder, so toggles report the id of the
                    // reminder currently shown.
                    findViewById<CheckBox>(R.id.completed).setOnCheckedChangeListener{ _, checked ->
                        viewModel.setCompleted(reminder.id, checked)
                    }
                }
            }
        }
    }

    class Callback: DiffUtil.ItemCallback<ReminderAdapterItem>() {
        override fun areItemsTheSame(oldItem: ReminderAdapterItem, newItem: ReminderAdapterItem): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ReminderAdapterItem, newItem: ReminderAdapterItem): Boolean {
            // The single input row object never changes, so it always matches itself. Two reminder
            // items match only when their Reminder values are equal. A mixed pair compares as
            // different.
            if (oldItem is ReminderAdapterItem.NewReminderItem && newItem is ReminderAdapterItem.NewReminderItem) {
                return true
            }
            val data1 = (oldItem as? ReminderAdapterItem.ReminderItem)?.data
            val data2 = (newItem as? ReminderAdapterItem.ReminderItem)?.data
            return data1 != null && data2 != null && data1 == data2
        }
    }
}
