/*
 * Fills a RecyclerView with a tag's members: it watches the view model's contacts LiveData and
 * rebuilds a flat list of item controllers, one header followed by one row per contact. Each
 * controller reports its view type and binds its own holder. The adapter's count, view type and
 * bind calls all index into that same list, so the list's order is the row order. Taps on a row or
 * the header's add button are posted back to the view model's LiveData fields.
 */
package com.jalmetia.myme.v6.activities.tagView

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R

import de.hdodenhof.circleimageview.CircleImageView

class TagMembersAdapter(val viewModel: TagViewModel, val isEditableGroup: Boolean, lifecycleOwner: LifecycleOwner) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType returns these ints and onCreateViewHolder switches on them, so each value
     * must stay distinct.
     */
    enum class TagAdapterTypes(val value: Int) {
        HEADER(1), PERSON(2)
    }

    /**
     * The whole list is replaced on every refresh, and index i is adapter position i.
     */
    private var controllersMapping: MutableList<ItemController> = mutableListOf()
    internal var contacts: List<ContactDescriptionData> = listOf()

    init {
        // Null emissions are skipped, which keeps the previous contacts on screen. The observer
        // follows lifecycleOwner, so updates stop with that lifecycle.
        viewModel.contactsLiveData.observe(lifecycleOwner, Observer { result ->
            if (result != null) {
                contacts = result
                refreshData()
            }
        })
    }

    private fun refreshData() {
        controllersMapping = mutableListOf()
        // An empty contact list gives no header and a count of zero. With 3 contacts, position 0
        // holds the header titled "Members (3)", positions 1 to 3 hold the contacts, and
        // getItemCount returns 4.
        if (contacts.isNotEmpty()) {
            controllersMapping.add(HeaderItemController("Members (${contacts.size})"))
            controllersMapping.addAll(contacts.map { PersonItemController(it) })
        }

        // The entire list is swapped, so a full notify is used rather than per-item change events.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        // Only the HEADER and PERSON values are handled, and any other type throws.
        return when (type) {
            TagAdapterTypes.HEADER.value -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.groups_header_item, parent, false)
                HeaderViewHolder(v)
            }
            TagAdapterTypes.PERSON.value -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.contact_item, parent, false)
                PersonViewHolder(v)
            }
            else -> throw RuntimeException("type item is not valid")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding is delegated to the controller at this position, which casts the holder to the
        // type its own getType value produced.
        controllersMapping[position].onBind(holder)
    }

    override fun getItemCount(): Int {
        return controllersMapping.size
    }

    override fun getItemViewType(position: Int): Int {
        return controllersMapping[position].getType().value
    }

    interface ItemController {
        fun onBind(holder: RecyclerView.ViewHolder)
        fun getType(): TagAdapterTypes
    }

    inner class PersonViewHolder constructor(view: View) :
        RecyclerView.ViewHolder(view) {

        val name: TextView = view.findViewById(R.id.contact_name)
        val lastSeen: TextView = view.findViewById(R.id.last_seen)
        val timeLastSeen: TextView = view.findViewById(R.id.last_seen_contacts)
        val image: ImageView = view.findViewById<CircleImageView>(R.id.image_contact)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar_contact)

    }

    inner class HeaderViewHolder constructor(view: View) :
        RecyclerView.ViewHolder(view) {

        val title: TextView = view.findViewById(R.id.title)
        val addButton: TextView = view.findViewById(R.id.add_button)

    }

    inner class HeaderItemController(private val title: String) :
        ItemController {

        override fun getType(): TagAdapterTypes = TagAdapterTypes.HEADER

        override fun onBind(holder: RecyclerView.ViewHolder) {
            // The cast matches because this position reported HEADER, so onCreateViewHolder built
            // a HeaderViewHolder for it.
            val headerHolder = holder as HeaderViewHolder

            headerHolder.title.text = title

            // A tap only posts true to addClicked, and the observers of that LiveData decide what
            // happens next.
            headerHolder.addButton.setOnClickListener {
                viewModel.addClicked.postValue(true)
            }

            if (!isEditableGroup) {
                headerHolder.addButton.visibility = View.GONE
            }
        }
    }

    inner class PersonItemController(private val contactData: ContactDescriptionData) :
        ItemController {

        override fun getType(): TagAdapterTypes = TagAdapterTypes.PERSON

        override fun onBind(holder: RecyclerView.ViewHolder) {
            val personHolder = holder as PersonViewHolder

            personHolder.name.text = contactData.displayName

            // getRelativeTimeSpanString reads the timestamp as epoch milliseconds relative to now.
            // When there is no timestamp, both labels are cleared so a recycled holder drops the
            // previous contact's text.
            contactData.timeStampLastSeen?.let {
                personHolder.timeLastSeen.text =
                    DateUtils.getRelativeTimeSpanString(it.toLong()).toString()
                personHolder.lastSeen.text =
                    holder.itemView.context.getText(R.string.last_seen)
            } ?: kotlin.run {
                personHolder.timeLastSeen.text = ""
                personHolder.lastSeen.text = ""
            }

            // The placeholder shows while the image loads and also when loading fails, and the
            // row's progress bar is handed to the loader.
            ImageLoaderLogic.load(contactData.imageId)
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .progress(personHolder.progressBar)
                .into(personHolder.image)

            // A row tap posts only this contact's personId to personClicked.
            holder.itemView.setOnClickListener {
                viewModel.personClicked.postValue(contactData.personId)
            }
        }
    }
}
