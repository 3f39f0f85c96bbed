/*
 * Shows up to two of a person's meetings, read from the activity-scoped PersonViewModel, in the
 * fixed sub-views meetingView1 and meetingView2. onCreateView must assign the view model before
 * onViewCreated calls setViews. setViews runs once at view creation and again on every non-null
 * personLiveData emission. Each run clears the companion-avatar containers and then fills one
 * sub-view per meeting through updateMeetingView. Tapping an avatar or the "all" link hands
 * control back to the view model.
 */
package com.jalmetia.myme.v6.activities.personView.personMeetings

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.jalmetia.logic_myme.db.dataClasses.PersonMeetingData
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.personView.PersonViewModel

import de.hdodenhof.circleimageview.CircleImageView

class PersonMeetingsFragment : Fragment() {

    companion object {
        fun newInstance() = PersonMeetingsFragment()
    }

    private lateinit var mView: View
    private lateinit var viewModel: PersonViewModel

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View? {
        mView = inflater.inflate(R.layout.fragment_person_meetings, container, false)
        // Scoping the view model to the activity lets this fragment share its state with whatever
        // else uses the same activity. It throws if the fragment is not attached.
        viewModel =
            ViewModelProviders.of(activity ?: throw RuntimeException("fragment must have an activity"),)
                .get(PersonViewModel::class.java)
        return mView
    }

    override fun onViewCreated(
        view: android.view.View,
        savedInstanceState: android.os.Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setViews()
        // Observing with viewLifecycleOwner ties the subscription to this view's life. A null
        // person is ignored, so the last rendered content stays on screen.
        viewModel.personLiveData.observe(viewLifecycleOwner) { person ->
            if (person != null)
                setViews()
        }
    }

    /**
     * Clearing first is required because updateMeetingView only appends avatars. Without it, every
     * re-run would stack duplicate avatars into the containers.
     */
    private fun setViews() {

        //clean last
        this@PersonMeetingsFragment.requireView().findViewById<View>(R.id.meetingView1)
            .findViewById<LinearLayout>(R.id.together_with_container).removeAllViews()
        this@PersonMeetingsFragment.requireView().findViewById<View>(R.id.meetingView2)
            .findViewById<LinearLayout>(R.id.together_with_container).removeAllViews()

        val meetings = viewModel.getMeetings()
        // Visibility is reset to visible before the size check, because an earlier empty list may
        // have left the whole view GONE.
        mView.visibility = View.VISIBLE
        // With five meetings, only meetings[0] and meetings[1] are drawn and the divider line1 is
        // shown. With one meeting, only meetingView1 is filled.
        when (meetings.size) {
            // Hides the whole fragment; it is shown again above if meetings arrive later.
            0 -> mView.visibility = View.GONE
            1 -> {
                updateMeetingView(meetings[0], this@PersonMeetingsFragment.requireView().findViewById(R.id.meetingView1))
            }
            else -> {
                updateMeetingView(meetings[0], this@PersonMeetingsFragment.requireView().findViewById(R.id.meetingView1))
                updateMeetingView(meetings[1], this@PersonMeetingsFragment.requireView().findViewById(R.id.meetingView2))
                this@PersonMeetingsFragment.requireView().findViewById<View>(R.id.line1).visibility = View.VISIBLE
            }

        }
        // This listener is registered again on every setViews run, with the fragment's lifecycle
        // passed along.
        this@PersonMeetingsFragment.requireView().findViewById<Button>(R.id.link_all).setOnFirstClickListener(View.OnClickListener {
            viewModel.showMeetingsList()
        }, lifecycle)

    }

    private fun updateMeetingView(meetingData: PersonMeetingData, view: View) {
        // A meeting with a blank displayTime is skipped entirely, so its sub-view keeps whatever
        // visibility it already had.
        if (meetingData.displayTime.isBlank())
            return

        view.visibility = View.VISIBLE

        view.findViewById<TextView>(R.id.time_ago).text = calculateTimeAgo(meetingData.time)
        view.findViewById<TextView>(R.id.time).text = meetingData.displayTime
        view.findViewById<TextView>(R.id.title_with).visibility = if (meetingData.togetherWith.isEmpty()) View.GONE else View.VISIBLE
        // A null address hides the field. An empty but non-null address still shows it.
        view.findViewById<TextView>(R.id.address).visibility = if (meetingData.address == null) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.address).text = meetingData.address

        // At most three companions get an avatar. Each item is inflated without being attached and
        // is then added to this meeting's own container.
        meetingData.togetherWith.take(3).forEach { togetherWithPersonData ->
            val inflater = LayoutInflater.from(context)
            val item: RelativeLayout = inflater.inflate(
                R.layout.recent_meeting_image_item,
                requireView().findViewById<View>(R.id.meetingView2)
                    .findViewById(R.id.together_with_container),
                false
            ) as RelativeLayout
            view.findViewById<LinearLayout>(R.id.together_with_container).addView(item)

            // The placeholder shows while loading and again on error, and the item's progress bar
            // is passed along for the load.
            ImageLoaderLogic.load(togetherWithPersonData.imageId)
                .placeHolder(R.drawable.place_holder)
                .progress(item.findViewById<ProgressBar>(R.id.progress))
                .error(R.drawable.place_holder)
                .into(item.findViewById<CircleImageView>(R.id.img))

            // Each avatar captures its own companion's personId for the tap.
            item.setOnClickListener {
                viewModel.openAnotherPersonScreen(togetherWithPersonData.personId)
            }
        }

    }

    /**
     * Uses integer division, so every unit is truncated. For example, 3000 minutes is 50 hours,
     * which is at least 24 hours, so it shows "2 days Ago / ". A timestamp in the future gives a
     * negative minutes value.
     */
    private fun calculateTimeAgo(timestamp: Long): String {
        var difference = (System.currentTimeMillis() - timestamp) / 60000
        return if (difference < 60)
            "$difference minutes Ago / "
        else {
            difference /= 60
            if (difference < 24) {
                "$difference hours Ago / "
            } else {
                "${difference / 24} days Ago / "
            }
        }

    }

}
