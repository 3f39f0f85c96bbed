/*
 * Edits the person's header: display name, company name and profile picture. On view creation it
 * binds the activity-scoped view model, fills both text fields from viewModel.person, and loads
 * the profile image. When isDone emits, only fields whose text differs from the person's current
 * value are written into viewModel.changes. Tapping the picture asks the view model to request a
 * new one through onIntentRequest. Results arriving on onIntentResultLiveData are handed back to
 * viewModel.onIntentResult.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jalmetia.logic_myme.db.dataClasses.IntentResult
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenViewModel

import de.hdodenhof.circleimageview.CircleImageView

class PersonEditScreenHeaderFragment : Fragment() {

    private lateinit var viewModel: PersonEditScreenViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_person_header, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(activity ?: throw RuntimeException("fragment must have an activity")).get(PersonEditScreenViewModel::class.java)
        // The emitted Boolean is never read, so any emission, true or false, triggers the
        // comparison. Example: displayName "Ann" with field text "Anna" stores "Anna" under NAME.
        // If the text is still "Ann", nothing is written.
        viewModel.isDone.observe(this, Observer<Boolean> {
            // person name
            if (viewModel.person.displayName != requireView().findViewById<EditText>(R.id.editName).text.toString())
                viewModel.changes[EditChanges.NAME] = requireView().findViewById<EditText>(R.id.editName).text.toString()

            // person company name
            if (viewModel.person.companyName != requireView().findViewById<EditText>(R.id.editCompanyName).text.toString())
                viewModel.changes[EditChanges.COMPANY_NAME] = requireView().findViewById<EditText>(R.id.editCompanyName).text.toString()
        })
        // Null results are ignored. Non-null ones go back to the view model, which raised the
        // request.
        viewModel.onIntentResultLiveData.observe(this, Observer<IntentResult> { result ->
            result?.also {
                viewModel.onIntentResult(it)
            }
        })
        // Runs after the observers are registered. The text fields must already hold the person's
        // values before any isDone comparison can be meaningful.
        setViews(viewModel.person)
    }

    private fun setViews(pi: PersonInterface) {

        requireView().findViewById<EditText>(R.id.editName).setText(pi.displayName)

        // The same placeholder is shown while loading and on error. The progress bar is tied to
        // this load.
        ImageLoaderLogic.load(pi.profileImage)
            .placeHolder(R.drawable.place_holder)
            .error(R.drawable.place_holder)
            .progress(requireView().findViewById<ProgressBar>(R.id.progress_edit_profile))
            .into(requireView().findViewById<CircleImageView>(R.id.editImageView))

        requireView().findViewById<EditText>(R.id.editCompanyName).setText(pi.companyName)

        // The click handler is registered against the fragment's lifecycle.
        requireView().findViewById<CircleImageView>(R.id.editImageView).setOnFirstClickListener({
            viewModel.changeCenterPictureRequest(viewModel.onIntentRequest)
        }, lifecycle)
    }
}
