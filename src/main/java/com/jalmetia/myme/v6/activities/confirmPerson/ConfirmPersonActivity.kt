/*
 * Shows a newly found image next to a person's profile image, records the user's yes, no or maybe
 * answer for that image on the person, and then closes. Callers build the launch intent with
 * createIntent, which supplies the two required ids. onCreate reads the ids back and builds the
 * view model through its Factory. It then wires the views in setUi, which needs both viewModel and
 * newImageId to be set first.
 */
package com.jalmetia.myme.v6.activities.confirmPerson

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProviders

import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R

import kotlinx.android.synthetic.main.activity_confirm_person.*

class ConfirmPersonActivity : JalmetiaActivity() {

    lateinit var viewModel: ConfirmPersonViewModel
    private lateinit var newImageId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_person)

        // Both extras are required, and a missing one throws during creation instead of showing an
        // empty screen.
        val personId: String = intent?.getStringExtra(PERSON_ID_KEY) ?: throw RuntimeException("Confirm Person must get a person Id")
        val newImageId: String = intent?.getStringExtra(NEW_IMAGE_ID_KEY) ?: throw RuntimeException("Confirm Person must get an image to confirm")
        this.newImageId = newImageId
        // The Factory is only used when no ConfirmPersonViewModel is stored for this activity yet,
        // so after a rotation the existing instance and its person are reused.
        viewModel = ConfirmPersonViewModel.Factory(personId).run {
            ViewModelProviders.of(this@ConfirmPersonActivity, this).get(ConfirmPersonViewModel::class.java)
        }

        title = "Is this ${viewModel.person.displayName}?"
        setUi()
    }

    private fun setUi() {
        ImageLoaderLogic.load(newImageId).progress(new_image_progress)
            .placeHolder(R.drawable.place_holder).error(R.drawable.place_holder).into(new_image)

        ImageLoaderLogic.load(viewModel.person.profileImage).progress(profile_image_progress)
            .placeHolder(R.drawable.place_holder).error(R.drawable.place_holder).into(profile_image)
        profile_image_name.text = viewModel.person.displayName

        // Each button files newImageId under one category with an empty callback and finishes
        // right away, so the activity closes without waiting for the result.
        yes_btn.setOnClickListener {
            viewModel.person.addPositiveImage(newImageId) {}
            finish()
        }

        no_btn.setOnClickListener {
            viewModel.person.addNegativeImage(newImageId) {}
            finish()
        }

        maybe_btn.setOnClickListener {
            viewModel.person.addMaybeImage(newImageId) {}
            finish()
        }
    }

    companion object {

        private const val PERSON_ID_KEY = "person_id_key"
        private const val NEW_IMAGE_ID_KEY = "new_image_id_key"

        fun createIntent(context: Context, personId: String, newImageId: String): Intent {
            return Intent(context, ConfirmPersonActivity::class.java).apply {
                putExtra(PERSON_ID_KEY, personId)
                putExtra(NEW_IMAGE_ID_KEY, newImageId)
            }
        }
    }
}
