/*
 * Edits the person's fb, linkedin and twitter identifiers in three text fields, using the edit
 * screen's activity-scoped view model. Each field has a watcher that tints its icon grey when the
 * field is empty and in the primary color otherwise. Each field also has a delete icon that clears
 * it. The fields are filled from the view model's social map after the watchers are attached, so
 * the icons already reflect the loaded values. When isDone becomes true, each field whose text
 * differs from the stored person value is written into the shared changes map.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenViewModel

class PersonEditScreenSocialInfoFragment : Fragment() {
    private lateinit var viewModel : PersonEditScreenViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mView =inflater.inflate(R.layout.fragment_edit_screen_social, container, false)
        // The same instance is shared with the other edit fragments that fetch it from the
        // activity; an unattached fragment throws here.
        viewModel = ViewModelProviders.of(activity ?:throw RuntimeException("fragment must have an activity"))
            .get(PersonEditScreenViewModel::class.java)

        // Reads the fields through requireView(), so the fragment's view must still exist when
        // isDone fires. An unchanged field adds nothing to changes. A field cleared by its delete
        // icon while a value is stored is recorded as an empty string.
        viewModel.isDone.observe(this, Observer<Boolean> {
            if (it){
                if (viewModel.person.linkedInId != (requireView().findViewById<EditText>(R.id.edit_screen_linkedin_text)).text.toString())
                    viewModel.changes[EditChanges.LINKEDIN] = requireView().findViewById<EditText>(R.id.edit_screen_linkedin_text).text.toString()
                if (viewModel.person.fbId != (requireView().findViewById<EditText>(R.id.edit_screen_fb_text)).text.toString())
                    viewModel.changes[EditChanges.FB] = requireView().findViewById<EditText>(R.id.edit_screen_fb_text).text.toString()
                if (viewModel.person.twitterId != (requireView().findViewById<EditText>(R.id.edit_screen_twitter_text)).text.toString())
                    viewModel.changes[EditChanges.TWITTER] = requireView().findViewById<EditText>(R.id.edit_screen_twitter_text).text.toString()
            }
        })



        // Only afterTextChanged does work; the other two callbacks exist because TextWatcher
        // requires them. The watcher also fires for the setText calls below and for delete clicks,
        // so the tint follows programmatic changes too.
        mView.findViewById<EditText>(R.id.edit_screen_fb_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()){
                    mView.findViewById<ImageView>(R.id.edit_screen_fb_image).setColorFilter(Color.GRAY)
                }
                else {
                    mView.findViewById<ImageView>(R.id.edit_screen_fb_image).setColorFilter(
                        ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        // Same tint rule as the fb field, applied to the linkedin icon.
        mView.findViewById<EditText>(R.id.edit_screen_linkedin_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()){
                    mView.findViewById<ImageView>(R.id.edit_screen_linkedin_image).setColorFilter(Color.GRAY)
                }
                else {
                    mView.findViewById<ImageView>(R.id.edit_screen_linkedin_image).setColorFilter(
                        ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        // Same tint rule again, for the twitter icon.
        mView.findViewById<EditText>(R.id.edit_screen_twitter_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()){
                    mView.findViewById<ImageView>(R.id.edit_screen_twitter_image).setColorFilter(Color.GRAY)
                }
                else {
                    mView.findViewById<ImageView>(R.id.edit_screen_twitter_image).setColorFilter(
                        ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        // Clearing through setText goes through the field's watcher, so the matching icon also
        // turns grey.
        mView.findViewById<ImageView>(R.id.edit_screen_linkedin_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<EditText>(R.id.edit_screen_linkedin_text).setText("")
            }
        })
        mView.findViewById<ImageView>(R.id.edit_screen_fb_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<EditText>(R.id.edit_screen_fb_text).setText("")
            }
        })
        mView.findViewById<ImageView>(R.id.edit_screen_twitter_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<EditText>(R.id.edit_screen_twitter_text).setText("")
            }
        })
        // The keys "fbId", "linkedInId" and "twitterId" must match the map's keys; a missing key
        // reads as null. A field is filled only for a non-null, non-empty entry. Otherwise no
        // watcher fires, and the field and its icon keep their layout state.
        val socials = viewModel.getSocial()
        if (!socials["fbId"].isNullOrEmpty()){
            mView.findViewById<EditText>(R.id.edit_screen_fb_text).setText(socials["fbId"])
        }
        if (!socials["linkedInId"].isNullOrEmpty()){
            mView.findViewById<EditText>(R.id.edit_screen_linkedin_text).setText(socials["linkedInId"])
        }
        // Filled last, after every watcher and delete listener is in place, so each setText here
        // updates its icon tint.
        if (!socials["twitterId"].isNullOrEmpty()){
            mView.findViewById<EditText>(R.id.edit_screen_twitter_text).setText(socials["twitterId"])
        }
        return mView
    }
}
