/*
 * Turns a stream of contacts and a stream of filter text into a sectioned RecyclerView list of
 * header rows and contact rows. Each pair of latest values is rebuilt into items on a computation
 * thread and submitted on the main thread, where DiffUtil works out the row changes. A contact row
 * binds its name, last-seen text and avatar at once. Its group circles and source icons are
 * fetched in a coroutine and applied only while the holder's boundPersonId still names that
 * contact, so a recycled row never shows another person's data. A tap calls onPersonClicked and
 * then sends the person id to contactSelectedObserver.
 */
package com.jalmetia.myme.v6.activities.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.syroza.logger
import com.jalmetia.logic_myme.db.dataClasses.ContactData
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.repository.getAlphabeticSection
import com.jalmetia.logic_myme.repository.isTimeInLastWeek
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.runOnUiThread

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The subscription to both streams is added to bag, so disposing bag stops all later list updates.
 */
class ContactsAdapter(
    private val context: Context,
    contactsList: Observable<List<ContactData>>,
    filter: Observable<String>, bag: CompositeDisposable,
    private val onPersonClicked: () -> Unit,
) : ListAdapter<ContactsAdapter.AdapterItem, ContactsAdapter.ViewHolder>(Callback()) {

    /**
     * Receives the personId of each tapped contact. While it is null, a tap only calls
     * onPersonClicked.
     */
    var contactSelectedObserver: Observer<String>? = null

    init {
        // combineLatest emits nothing until both streams have emitted. After that, a new value
        // from either stream rebuilds the whole item list.
        Observables.combineLatest(contactsList, filter)
            .observeOn(Schedulers.computation())
            .map { orderContactList(it.first, it.second) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                submitList(it)
            }
            .disposedBy(bag)

        // blockingFirst blocks the constructing thread until contactsList emits, so contactsList
        // must emit at least once. An empty filter matches every name, because contains("") is
        // always true, so the list is complete before any filter arrives.
        submitList(orderContactList(contactsList.blockingFirst(), ""))
    }

    /**
     * The type value must match the viewType cases in onCreateViewHolder: 0 for a header and 1 for
     * a contact.
     */
    sealed class AdapterItem(val id: String?, val type: Int) {
        data class Contact(val data: ContactData) : AdapterItem(data.personId, 1)
        data class Header(val title: String) : AdapterItem(title, 0)
    }

    class Callback : DiffUtil.ItemCallback<AdapterItem>() {
        /**
         * Rows are matched by id, which is the personId for a contact and the title for a header.
         * A recent contact is listed both under the recents header and in its letter section, so
         * two items can share an id.
         */
        override fun areItemsTheSame(oldItem: AdapterItem, newItem: AdapterItem): Boolean =
            oldItem.id == newItem.id

        /**
         * Data-class equality is used, so a change in any ContactData field rebinds the row.
         */
        override fun areContentsTheSame(oldItem: AdapterItem, newItem: AdapterItem): Boolean =
            oldItem == newItem
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var boundPersonId: String? = null
        var groupsDisposable: Disposable? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            0 -> ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.header_item, parent, false))
            1 -> ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_people_contacts, parent, false))
            else ->
                throw IllegalArgumentException("expecting only types from AdapterItem classes")
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val view = holder.view
        when (item) {
            is AdapterItem.Header -> {
                view.findViewById<TextView>(R.id.title).text = item.title
            }
            is AdapterItem.Contact -> {
                logger.verbose("will request to download image with id ${item.data.imageId}")
                // The position is read when the tap happens, not when the row is bound, so the id
                // stays correct after the list shifts. NO_POSITION is ignored, and a header
                // position yields a null id, so nothing fires for it.
                view.setOnClickListener {
                    holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { personId(it) }?.let {
                        onPersonClicked()
                        contactSelectedObserver?.onNext(it)
                    }
                }

                val data = item.data
                view.findViewById<TextView>(R.id.people_contact_name).text =
                    data.displayName
                view.findViewById<TextView>(R.id.last_seen_contacts).text =
                    data.relativeTimeString

                ImageLoaderLogic.load(data.imageId)
                    .progress(view.findViewById<ProgressBar>(R.id.progressBar_image_contacts))
                    .placeHolder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .into(view.findViewById<CircleImageView>(R.id.image_contacts))

                val list = listOf(
                    view.findViewById<CircleImageView>(R.id.image_groups1),
                    view.findViewById<CircleImageView>(R.id.image_groups2),
                    view.findViewById<CircleImageView>(R.id.image_groups3),
                    view.findViewById<CircleImageView>(R.id.image_groups4)
                )

                // Hides all four group circles first, so a recycled row does not show the groups
                // of the previous person.
                list.forEach { it.visibility = View.GONE }
                // Set before the async work starts. Every callback below compares against this
                // value to find out whether the row has since been rebound.
                holder.boundPersonId = data.personId
                // Drops the group subscription left from this holder's previous binding.
                holder.groupsDisposable?.dispose()
                holder.groupsDisposable = null
                // GlobalScope has no dispatcher of its own, so the repository calls run on
                // Dispatchers.Default, off the main thread.
                GlobalScope.launch {
                    // Each emission hides all circles and then fills them in order. zip stops at
                    // the shorter list, so a person in 6 groups shows the first 4, and a person in
                    // 2 groups shows 2.
                    val groupsDisposable = repo.groups.allContainingPersonRx(data.personId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter { holder.boundPersonId == data.personId }
                        .doOnNext { list.forEach { it.visibility = View.GONE } }
                        .doOnNext { groups ->
                            groups.zip(list).forEach {
                                updateGroupColor(view, it)
                            }
                        }
                        .subscribe()
                    // The subscription is created on a background thread but stored on the UI
                    // thread. It is kept only if the holder still shows this person; otherwise it
                    // is disposed at once.
                    runOnUiThread {
                        if (holder.boundPersonId == data.personId) {
                            holder.groupsDisposable?.dispose()
                            holder.groupsDisposable = groupsDisposable
                        } else {
                            groupsDisposable.dispose()
                        }
                    }


                    // A null contact leaves the source icons as they are. A found contact is
                    // applied only if the row is still bound to the same person.
                    repo.people.getContact(data.personId)?.let {
                        runOnUiThread {
                            if (holder.boundPersonId == data.personId) {
                                updateContactSources(it, view)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of the four source slots is made visible or hidden on every call, so a recycled row
     * never keeps stale icons. The phone slot also needs androidContact to be non-empty, not just
     * non-null.
     */
    fun updateContactSources(pi: PersonInterface, view: View) {
        if (!pi.androidContact.isNullOrEmpty()) {
            view.findViewById<CircleImageView>(R.id.source1)
                .setImageResource(R.drawable.action_phone)
            view.findViewById<ImageView>(R.id.source1).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.source1).visibility = View.GONE
        }

        if (pi.fbId != null) {
            view.findViewById<CircleImageView>(R.id.source2)
                .setImageResource(R.drawable.facebook_logo_rgb_blue_1024)
            view.findViewById<ImageView>(R.id.source2).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.source2).visibility = View.GONE
        }

        if (pi.linkedInId != null) {
            view.findViewById<CircleImageView>(R.id.source3)
                .setImageResource(R.drawable.linkedin_social_icon_circle_color)
            view.findViewById<ImageView>(R.id.source3).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.source3).visibility = View.GONE
        }

        if (pi.twitterId != null) {
            view.findViewById<CircleImageView>(R.id.source4)
                .setImageResource(R.drawable.twitter_social_icon_circle_color)
            view.findViewById<ImageView>(R.id.source4).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.source4).visibility = View.GONE
        }
    }

    /**
     * Builds a filled circle in the group's color, with the group_circle drawable drawn over it.
     * it.first.color is treated as a color resource id.
     */
    fun updateGroupColor(
        view: View,
        it: Pair<GroupInterface, CircleImageView>
    ) {
        val background =
            AppCompatResources.getDrawable(view.context, R.drawable.group_circle)

        // Leaves the slot as it was, hidden by the bind code, when the overlay drawable cannot be
        // loaded.
        if (background == null) {
            return
        }

        val drawable = GradientDrawable()
        drawable.setColor(ContextCompat.getColor(view.context, it.first.color)) // Changes background color
        drawable.shape = GradientDrawable.OVAL  // Makes it oval.

        drawable.setStroke(3, Color.WHITE) // 3 is width in pixels;

        // LayerDrawable draws the first entry at the bottom, so the colored oval sits under the
        // overlay.
        val layerDrawable = arrayOf<Drawable>(drawable, background)
        val layerList = LayerDrawable(layerDrawable)

        it.second.setImageDrawable(layerList)
        it.second.visibility = View.VISIBLE
    }

    private fun orderContactList(
        originalContactList: List<ContactData>,
        filterText: String,
    ) : List<AdapterItem> {
        // Case-insensitive substring match on the display name.
        val contactList = originalContactList.filter { it.displayName.contains(filterText, true) }
        val items = mutableListOf<AdapterItem>()

        // Recents holds at most 8 contacts seen in the last week, newest first. These contacts
        // also appear again in their letter sections.
        val recentContactsList = contactList.filter { it.timeStampLastSeen.isTimeInLastWeek() }
        if (recentContactsList.isNotEmpty()) {
            items.add(AdapterItem.Header(context.getString(R.string.recents)))
            items.addAll(recentContactsList
                .map { AdapterItem.Contact(it) }
                .sortedByDescending { it.data.timeStampLastSeen }.take(8)
            )
        }

        // An empty filtered list gives no items at all, not even headers.
        if (!contactList.isEmpty()) {
            // Sorting by key == "*" places false before true, so the "*" section comes last and
            // the other keys follow in ascending order. For example, the keys B, *, A come out as
            // A, B, *.
            contactList
                .groupBy { it.displayName.getAlphabeticSection("*") }
                .entries
                .sortedWith(compareBy({ it.key == "*" }, { it.key }))
                .forEach { (key, value) ->
                items.add(AdapterItem.Header(key))
                // Within a section, the most recently seen contact comes first, and ties are
                // ordered by name.
                items.addAll(value
                    .sortedWith(compareByDescending<ContactData> { it.timeStampLastSeen }.thenBy { it.displayName })
                    .map { AdapterItem.Contact(it) })
            }
        }
        return items
    }

    /**
     * Returns null for a header position. The position must be a valid index for getItem.
     */
    fun personId(position: Int) : String? {
        return (getItem(position) as? AdapterItem.Contact)?.id
    }

    companion object
}
