/*
 * Shows one person's meetings in a RecyclerView. The list is filled once by a background coroutine
 * and then kept current by LiveData, and every change rebinds all rows. Each row shows place,
 * time, a smile flag, a duration label and up to three companions. Each companion gets an avatar,
 * a name and source icons, and those icons depend on a repository lookup made off the main thread.
 * Taps on an avatar or on the time are not handled here but posted to the view model's LiveData
 * fields.
 */
package com.jalmetia.myme.v6.activities.personView.personMeetings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.db.dataClasses.PersonMeetingData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.repository.getRepo
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.runOnUiThread

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PersonMeetingsAdapter(val viewModel: PersonMeetingsViewModel,
                            personId: String,
                            lifecycleOwner: LifecycleOwner) : RecyclerView.Adapter<MeetingViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 until one of the two loads in init delivers a list.
     */
    private var meetings = listOf<PersonMeetingData>()

    /**
     * Two sources write the list: a one-shot load and a LiveData observer. Whichever arrives last
     * wins, and both assign on the main thread. A null LiveData value is ignored, so the previous
     * list stays.
     */
    init {
        GlobalScope.launch {
            val loaded = viewModel.getMeetings(personId)
            runOnUiThread {
                meetings = loaded
                notifyDataSetChanged()
            }
        }
        viewModel.getMeetingsForPersonAsLiveData(personId).observe(lifecycleOwner, Observer {
            if (it != null) {
                meetings = it
                notifyDataSetChanged()
            }
        })
    }

    /**
     * Minutes per hour, used as both the hour threshold and the divisor for the hour and remainder
     * helpers.
     */
    private final val MINUTES_IN_HOUR = 60

    override fun onBindViewHolder(holder: MeetingViewHolder, position: Int) {
        val meeting = meetings[position]
        // The text is always set, even when address is null. The next line hides the view in that
        // case, so the null text is never seen.
        holder.address.text = "Where: " + meeting.address
        holder.address.visibility = if (meeting.address != null) View.VISIBLE else View.GONE
        holder.time.text = "When: " + meeting.displayTime
        holder.smile.visibility = if (meeting.smiled) View.VISIBLE else View.GONE
        // Rows are recycled, so companion views from an earlier binding must be removed first;
        // otherwise they would pile up on every rebind.
        holder.togetherWithContainer.removeAllViews()
        // Only the first three companions get a view. title_with is hidden only when the list is
        // empty.
        meeting.togetherWith.take(3).forEach {
            val view = LayoutInflater.from(holder.itemView.context).inflate(R.layout.circle_image_item, holder.togetherWithContainer, false) as ConstraintLayout
            view.setOnClickListener { v ->
                viewModel.onImageWasTapped.postValue(it.personId)
            }
            holder.togetherWithContainer.addView(view)
            ImageLoaderLogic.load(it.imageId)
                    .placeHolder(R.drawable.place_holder)
                    .error(R.drawable.place_holder)
                    .progress(view.findViewById<ProgressBar>(R.id.progress))
                    .into(view.findViewById<CircleImageView>(R.id.img))
            view.findViewById<TextView>(R.id.txt).text = it.displayName
            // Source icons are shown only for people that have a stored contact
            GlobalScope.launch {
                // The contact lookup runs in a background coroutine. The icon update is handed
                // back to the UI thread and happens only if a stored contact exists.
                if (getRepo().people.getContact(it.personId) != null) {
                    runOnUiThread { updateContactSources(it, view) }
                }
            }
        }
        holder.itemView.findViewById<TextView>(R.id.duration).text = getDurationText(meeting.durationInSec)
        holder.itemView.findViewById<TextView>(R.id.title_with).visibility = if (meeting.togetherWith.isNotEmpty()) View.VISIBLE else View.GONE
        holder.itemView.findViewById<TextView>(R.id.time).setOnClickListener {
            viewModel.onDateWasTapped.postValue(meeting.time)
        }
    }

    /**
     * Each of the four source slots shows its icon when the matching field is set and is hidden
     * otherwise. androidContact must be non-empty, while the other three IDs only need to be
     * non-null. If no existing person is found, the slots keep whatever visibility they already
     * had.
     */
    private fun updateContactSources(data: ContactDescriptionData, view: View) {
        getRepo().people.getExistingPerson(data.personId)?.let {
            if (!it.androidContact.isNullOrEmpty()) {
                view.findViewById<CircleImageView>(R.id.source1).setImageResource(R.drawable.action_phone)
                view.findViewById<ImageView>(R.id.source1).visibility = View.VISIBLE
            } else
                view.findViewById<ImageView>(R.id.source1).visibility = View.GONE

            if (it.fbId != null) {
                view.findViewById<CircleImageView>(R.id.source2).setImageResource(R.drawable.facebook_logo_rgb_blue_1024)
                view.findViewById<ImageView>(R.id.source2).visibility = View.VISIBLE
            } else
                view.findViewById<ImageView>(R.id.source2).visibility = View.GONE

            if (it.linkedInId != null) {
                view.findViewById<CircleImageView>(R.id.source3).setImageResource(R.drawable.linkedin_social_icon_circle_color)
                view.findViewById<ImageView>(R.id.source3).visibility = View.VISIBLE
            } else
                view.findViewById<ImageView>(R.id.source3).visibility = View.GONE

            if (it.twitterId != null) {
                view.findViewById<CircleImageView>(R.id.source4).setImageResource(R.drawable.twitter_social_icon_circle_color)
                view.findViewById<ImageView>(R.id.source4).visibility = View.VISIBLE
            } else
                view.findViewById<ImageView>(R.id.source4).visibility = View.GONE
        }
    }

    /**
     * Minutes come from truncating division. For example, 240 s gives 4 min and shows "<5m". 3600
     * s gives exactly 60, which is not over the threshold, so it shows "60m". 3900 s gives 65 and
     * shows "1h:5m", because the minutes are not zero-padded.
     */
    private fun getDurationText(secs: Long): String {
        return when {
            getFromSecondsToMinutes(secs) < 5 -> "<5m"
            getFromSecondsToMinutes(secs) > MINUTES_IN_HOUR -> "${getFromMinutesToHours(getFromSecondsToMinutes(secs))}h:${getMinutesMod60(getFromSecondsToMinutes(secs))}m"
            else -> "${getFromSecondsToMinutes(secs)}m"
        }
    }

    override fun getItemCount(): Int {
        return meetings.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetingViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(R.layout.item_all_meetings, parent, false)
        return MeetingViewHolder(item)
    }

    /**
     * Integer division drops leftover seconds, so 299 s becomes 4 minutes.
     */
    private fun getFromSecondsToMinutes(secs: Long): Long {
        return secs / 60
    }

    private fun getFromMinutesToHours(minutes: Long): Long {
        return minutes / MINUTES_IN_HOUR
    }

    /**
     * Remainder after whole hours, for example 125 minutes gives 5.
     */
    private fun getMinutesMod60(minutes: Long): Long {
        return minutes % MINUTES_IN_HOUR
    }

}
