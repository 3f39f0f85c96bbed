/*
 * Shows, in a RecyclerView, up to three suggested contacts that are not already in the view
 * model's group, under a single header row. The init block observes suggestionsLiveData and, on
 * each non-null emission, filters and trims the contacts, rebuilds the controller list and reloads
 * the whole list. Each row is an ItemController: getItemViewType reads the controller's type so
 * onCreateViewHolder can inflate the matching layout, and onBindViewHolder hands the holder at
 * that position to the same controller. Tapping a person row posts that contact's personId to the
 * view model's suggestionClicked.
 */
package com.jalmetia.myme.v6.activities.tagView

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
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import de.hdodenhof.circleimageview.CircleImageView

class SuggestionsAdapter(
    val viewModel: TagViewModel,
    lifecycleOwner: LifecycleOwner
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * value is the view type number returned by getItemViewType and matched in onCreateViewHolder,
     * so the two values must stay distinct.
     */
    enum class TagAdapterTypes(val value: Int) {
        HEADER(1),
        PERSON(2)
    }

    /**
     * getType decides which holder class is created, and onBind casts the holder to that class, so
     * the two must agree.
     */
    interface ItemController {
        fun getType(): TagAdapterTypes
        fun onBind(holder: RecyclerView.ViewHolder)
    }

    /**
     * Index equals adapter position. The list is replaced, not edited, on each refresh.
     */
    private var controllersMapping: MutableList<ItemController> = mutableListOf()
    private var contacts: List<ContactDescriptionData> = emptyList()

    init {
        // A null emission is ignored and the previous rows stay. For example, five suggestions
        // with two already in the group leave three, and all three are kept.
        viewModel.suggestionsLiveData.observe(lifecycleOwner, Observer {
            if (it != null) {
                contacts = it.filterNot {
                    viewModel.group.peopleIds.contains(it.personId)
                }.take(3)
                refreshData()
            }
        })
    }


    /**
     * With no contacts the list stays empty and no header shows. Otherwise it holds the header
     * plus one row per contact, so at most four rows.
     */
    private fun refreshData() {
        controllersMapping = mutableListOf()
        if (contacts.isNotEmpty()) {
            controllersMapping.add(HeaderItemController("Also related to ${viewModel.group.name}?"))
            controllersMapping.addAll(contacts.map { PersonItemController(it) })
        }
        // Reloads every row without diffing.
        notifyDataSetChanged()
    }

    /**
     * i is the view type from getItemViewType, not a position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        if (i == TagAdapterTypes.HEADER.value) {
            val header = LayoutInflater.from(parent.context)
                .inflate(R.layout.header_item, parent, false)
            return HeaderViewHolder(header)
        } else if (i == TagAdapterTypes.PERSON.value) {
            val person =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.contact_suggestion_to_group_item,
                    parent,
                    false
                )
            return PersonViewHolder(person)
        }

        // Reached only for a type number that neither enum value uses.
        throw RuntimeException("type item is not valid")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // The holder was created for this same position's type, so the cast inside onBind matches.
        controllersMapping[i].onBind(holder)
    }

    override fun getItemCount(): Int = controllersMapping.size

    override fun getItemViewType(position: Int): Int {
        return controllersMapping[position].getType().value
    }

    inner class HeaderItemController(private val title: String) : ItemController {

        override fun onBind(holder: RecyclerView.ViewHolder) {
            (holder as HeaderViewHolder).title.text = title
        }

        override fun getType(): TagAdapterTypes = TagAdapterTypes.HEADER
    }

    inner class PersonItemController constructor(val contactData: ContactDescriptionData) :
        ItemController {

        /**
         * A recycled row's name and image are overwritten here. The image loader shows the
         * placeholder while loading and on error, and drives the row's progress bar.
         */
        override fun onBind(holder: RecyclerView.ViewHolder) {
            val personHolder = holder as PersonViewHolder
            personHolder.name.text = contactData.displayName
            ImageLoaderLogic.load(contactData.imageId)
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
                .progress(personHolder.progressBar)
                .into(personHolder.image)
            // The listener is set again on every bind, so a recycled view posts the contact it
            // currently shows. postValue hands the id to observers asynchronously on the main
            // thread.
            holder.itemView.setOnClickListener {
                viewModel.suggestionClicked.postValue(
                    contactData.personId
                )
            }

            // The !! throws a NullPointerException if the repository has no contact for this
            // personId.
            val person = repo.people.getContact(contactData.personId)!!
            // Each of the four source icons is set both visible and gone explicitly. This is
            // needed because a recycled row would otherwise keep the previous contact's icon
            // visibility.
            if (person.androidContact != null) {
                holder.itemView.findViewById<CircleImageView>(R.id.source1)
                    .setImageResource(R.drawable.action_phone)
                holder.itemView.findViewById<ImageView>(R.id.source1).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.source1).visibility = View.GONE
            }

            if (person.fbId != null) {
                holder.itemView.findViewById<CircleImageView>(R.id.source2)
                    .setImageResource(R.drawable.facebook_logo_rgb_blue_1024)
                holder.itemView.findViewById<ImageView>(R.id.source2).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.source2).visibility = View.GONE
            }

            if (person.linkedInId != null) {
                holder.itemView.findViewById<CircleImageView>(R.id.source3)
                    .setImageResource(R.drawable.linkedin_social_icon_circle_color)
                holder.itemView.findViewById<ImageView>(R.id.source3).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.source3).visibility = View.GONE
            }

            if (person.twitterId != null) {
                holder.itemView.findViewById<CircleImageView>(R.id.source4)
                    .setImageResource(R.drawable.twitter_social_icon_circle_color)
                holder.itemView.findViewById<ImageView>(R.id.source4).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.source4).visibility = View.GONE
            }
        }

        override fun getType(): TagAdapterTypes = TagAdapterTypes.PERSON
    }

    inner class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once when the holder is created and then reused on every bind.
         */
        val title = itemView.findViewById(R.id.title) as TextView
    }

    inner class PersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.contact_name)
        val image: ImageView = view.findViewById(R.id.image_contact)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar_contact)
    }

}
