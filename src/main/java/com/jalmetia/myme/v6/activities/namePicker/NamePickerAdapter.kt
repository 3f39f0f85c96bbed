/*
 * Shows a filterable list of name-picker entries in a RecyclerView, turning each NamePickerItem
 * variant into a section header, a placeholder skeleton row or a contact row. The adapter owns a
 * filter subject: updateFilter pushes text into it, the view model's getNamesList turns it into
 * LiveData, and each emitted list goes through submitList, where the companion DiffUtil callback
 * matches entries. Clicking a contact row maps the tapped item back to a view model selection or
 * save call. The numeric view types link getItemViewType to onCreateViewHolder.
 */
package com.jalmetia.myme.v6.activities.namePicker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.suggestions.NamePickerSource
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.adapters.viewHolders.HeaderViewHolder

import io.reactivex.subjects.BehaviorSubject

class NamePickerAdapter(val viewModel: NamePickerViewModel, private val lifecycleOwner: LifecycleOwner) :
    ListAdapter<NamePickerItem, RecyclerView.ViewHolder>(callback) {
    /**
     * Starts as an empty string, and BehaviorSubject replays its latest value, so any subscriber
     * gets a filter value straight away.
     */
    private val filter: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    init {
        // Observation is tied to lifecycleOwner, so LiveData delivers lists only while it is
        // active and drops the observer when it is destroyed.
        viewModel.getNamesList(filter).observe(
            lifecycleOwner,
            Observer<List<NamePickerItem>> { list ->
                submitList(list)
            })
    }


    override fun getItemViewType(i: Int): Int {
        // These codes must match onCreateViewHolder: 1 is a header, 5 is a skeleton, and 2, 3 and
        // 4 all share the contact row. The when is exhaustive over the sealed class, so a new
        // variant won't compile until it gets a code.
        return when (getItem(i)) {
            is NamePickerItem.MymeContact -> 2
            is NamePickerItem.Header -> 1
            is NamePickerItem.PhoneContact -> 3
            is NamePickerItem.Suggestion -> 4
            is NamePickerItem.SuggestionDemo -> 5
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {

        if (i == 1) {
            val header = LayoutInflater.from(parent.context)
                .inflate(R.layout.header_item, parent, false)
            return HeaderViewHolder(header)
        } else if (i == 5) {
            val skeleton = LayoutInflater.from(parent.context)
                .inflate(R.layout.contact_skeleton_item, parent, false)
            return SuggestionDemoViewHolder(skeleton)

        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.contact_item, parent, false)
            lateinit var holder: ViewHolder
            holder = ViewHolder(v).apply {
                itemView.setOnFirstClickListener(
                    View.OnClickListener {
                        // The position is read at click time because holders are reused across
                        // positions. NO_POSITION gives null, which falls to the empty branch, so
                        // the click is ignored.
                        when (val item = if (this.adapterPosition == RecyclerView.NO_POSITION) null else getItem(this.adapterPosition)) {
                            is NamePickerItem.MymeContact -> viewModel.selectMyMeContact(item.value.personId)
                            is NamePickerItem.PhoneContact -> viewModel.selectPhoneContact(item.value)
                            is NamePickerItem.Suggestion -> when (item.value.source) {
                                // Text-sourced suggestions are saved from the whole suggestion.
                                // Every other source is selected as an existing contact by
                                // contactId.
                                NamePickerSource.mymeText -> viewModel.saveFromText(item.value)
                                else -> viewModel.selectMyMeContact(item.value.contactId)
                            }
                            else -> {}
                        }
                    }, lifecycleOwner.lifecycle
                )
            }
            return holder
        }
    }


    /**
     * Each cast relies on getItemViewType. Types 2 to 4 always get a ViewHolder and type 1 a
     * HeaderViewHolder, so a mismatch would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (val item = getItem(i)) {
            is NamePickerItem.MymeContact -> {
                (holder as ViewHolder).apply {
                    name.text = item.value.displayName
                    lastSeen.text = "Last Seen: " + item.value.relativeTimeString
                    ImageLoaderLogic.load(item.value.imageId)
                        .error(R.drawable.place_holder)
                        .progress(progressBar)
                        .into(image)
                }
            }
            is NamePickerItem.PhoneContact -> {
                (holder as ViewHolder).apply {
                    name.text = item.value.name
                    // Cleared because a recycled row may still show a previous contact's last-seen
                    // text.
                    lastSeen.text = ""
                    // The placeholder branch also overwrites a stale image left by a reused row.
                    if (item.value.imageUri != null) {
                        image.setImageURI(item.value.imageUri)
                    } else {
                        image.setImageResource(R.drawable.place_holder)
                    }

                }
            }
            is NamePickerItem.Suggestion -> {
                (holder as ViewHolder).apply {
                    if (item.value.source == NamePickerSource.mymeText) {
                        name.text = "\uD83D\uDCC7 ${item.value.name}"
                        lastSeen.text = ""
                        // These are hidden for text suggestions, so the other branch sets them
                        // back to VISIBLE; recycled rows keep whatever visibility they were last
                        // given.
                        progressBar.visibility = View.INVISIBLE
                        image.visibility = View.INVISIBLE
                    } else {
                        name.text = item.value.name
                        progressBar.visibility = View.VISIBLE
                        image.visibility = View.VISIBLE
                        ImageLoaderLogic.load(item.value.imageId)
                            .placeHolder(R.drawable.place_holder)
                            .progress(progressBar)
                            .error(R.drawable.place_holder)
                            .into(image)
                    }

                }
            }

            is NamePickerItem.Header -> {
                (holder as HeaderViewHolder).apply {
                    title.text = item.value
                }
            }
            is NamePickerItem.SuggestionDemo -> {}
        }
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.contact_name)
        val image: ImageView = view.findViewById(R.id.image_contact)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar_contact)
        val lastSeen: TextView = view.findViewById(R.id.last_seen)
    }

    /**
     * The skeleton holder has no bound views, and onBindViewHolder leaves it untouched.
     */
    class SuggestionDemoViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun updateFilter(s: String?) {
        /**
         * Null becomes an empty string, so a cleared search emits the same value as the initial
         * filter.
         */
        filter.onNext(s ?: "")
    }

    companion object {
        private val callback = object : DiffUtil.ItemCallback<NamePickerItem>() {
            override fun areItemsTheSame(oldItem: NamePickerItem, newItem: NamePickerItem): Boolean {
                // Identity is only the id. For a Header the id is its title text, so two headers
                // with equal text count as the same entry.
                return (oldItem.id == newItem.id)
            }

            override fun areContentsTheSame(oldItem: NamePickerItem, newItem: NamePickerItem): Boolean {
                // All variants are data classes, so this compares their constructor values. A
                // contact whose wrapped data changed is rebound in place rather than moved.
                return oldItem == newItem
            }
        }
    }
}
