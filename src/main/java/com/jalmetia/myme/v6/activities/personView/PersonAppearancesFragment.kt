/*
 * Shows up to three preview photos of a person plus a show-all control, drawn from an
 * activity-scoped PersonViewModel. onCreateView inflates the layout and observes personLiveData
 * and refreshFragment, and both lead to setViews; onViewCreated also draws once from
 * viewModel.person. Tapping a preview opens an options dialog whose callbacks call the same view
 * model to delete, detach or set the profile picture. Since the view model belongs to the
 * activity, other fragments in it share this person state.
 */
package com.jalmetia.myme.v6.activities.personView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener

import kotlinx.android.synthetic.main.fragment_person_appearances.view.*
import kotlinx.android.synthetic.main.image_item.view.*

class PersonAppearancesFragment : Fragment() {

    // Set in onCreateView and read by setViews, so setViews must not run before the layout is
    // inflated.
    private lateinit var mView: View
    private lateinit var viewModel: PersonViewModel

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.fragment_person_appearances, container, false)

        // Scoping to the activity gives every fragment in it the same instance; without an
        // activity it throws instead of running with no model.
        val model: PersonViewModel = activity?.let { ViewModelProviders.of(it).get(PersonViewModel::class.java) }
            ?: throw RuntimeException("fragment must have an activity")
        viewModel = model

        // Null emissions are ignored, and the fragment itself is the lifecycle owner.
        model.personLiveData.observe(this, Observer {
            it?.let {
                setViews(it)
            }
        })
        // Redraws from viewModel.person rather than from the emitted value.
        model.refreshFragment.observe(this, Observer {
            it?.let { refresh ->
                if (refresh != "") {
                    val personData = viewModel.person
                    setViews(personData)
                }
            }
        })

        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView in setViews only works once the view exists, so the first draw happens here
        // rather than in onCreateView.
        setViews(viewModel.person)
    }

    private fun setViews(data: PersonData) {
        // Clearing first stops previews piling up each time setViews runs again; a person with 5
        // photos gets 3 items, with 0 photos none.
        mView.appearances_container.removeAllViews()
        setShowAllVisibility(data)

        // Only the first three photos are previewed here
        val photoList = data.photos.take(3)

        for (photo in photoList) {
            // Inflated with attachToRoot false, so it is added explicitly on the next line.
            val imageItem = LayoutInflater.from(context).inflate(R.layout.image_item, mView.appearances_container, false) as RelativeLayout
            mView.appearances_container.addView(imageItem)

            val request = ImageLoaderLogic.load(photo)
                .placeHolder(R.drawable.place_holder)
                .error(R.drawable.place_holder)
            val progressBar = imageItem.progress
            val imgPreview = imageItem.img
            request.progress(progressBar)
                .into(imgPreview)

            // Each listener captures its own photo name.
            imageItem.setOnClickListener { openAppearancesDialog(data, photo) }
        }


        // Registered again on every setViews call.
        requireView().show_all_appearances.setOnFirstClickListener(View.OnClickListener {
            viewModel.showAppearancesList()
        }, lifecycle)
    }

    private fun setShowAllVisibility(data: PersonData) {
        // INVISIBLE keeps the control's layout space, and disabling it blocks clicks when there
        // are no photos.
        requireView().show_all_appearances.visibility = if (data.photos.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        requireView().show_all_appearances.isEnabled = data.photos.isNotEmpty()
    }

    // Callbacks in order: delete, set as profile, detach, and an empty one; the final flag tells
    // the dialog whether this image is the profile image.
    internal fun openAppearancesDialog(data: PersonData, imgName: String) {
        activity?.let { activity ->
            val model = ViewModelProviders.of(activity).get(PersonViewModel::class.java)
            Dialogs.common.showAppearanceOptionsDialog(
                imgName,
                data.name,
                activity,
                lifecycle,
                { pic ->
                    val lastPic = model.isLastPic
                    // When isLastPic is true, deletePic runs only from the confirmation dialog;
                    // otherwise it runs at once.
                    if (lastPic)
                        Dialogs.common.showLastPictureConfirmDeleteDialog(activity, lifecycle, { model.deletePic(pic) })
                    else if (!lastPic)
                        model.deletePic(pic)
                },
                { pic ->
                    model.setProfilePicForPerson(pic)
                },
                { pic ->
                    val lastPic = model.isLastPic
                    // Same last-picture confirmation as delete, but it calls detachPicFromPerson.
                    if (lastPic)
                        Dialogs.common.showLastPictureConfirmDeleteDialog(activity, lifecycle, { model.detachPicFromPerson(pic) })
                    else if (!lastPic)
                        model.detachPicFromPerson(pic)
                },
                {
                },
                data.profileImage == imgName)
        }
    }

    companion object {
        /**
         * Takes no arguments because the fragment gets its data from the shared view model.
         */
        fun newInstance() = PersonAppearancesFragment()
    }
}
