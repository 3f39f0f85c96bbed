/*
 * Hosts the person edit screen. It loads a view model for the person id passed in the intent,
 * mounts five section fragments, and starts any activity the view model asks for. The done menu
 * item sets the view model's isDone flag, shows a progress overlay and asks the view model to save
 * the pending changes, finishing the activity when the save completes. While isDone is true, the
 * done item is disabled and back presses are ignored. Successful results from started activities
 * are posted back to the view model's onIntentResultLiveData.
 */
package com.jalmetia.myme.v6.activities.personView.personEditScreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jalmetia.logic_myme.db.dataClasses.IntentResult
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments.PersonEditScreenEmailFragment
import com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments.PersonEditScreenGroupsFragment
import com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments.PersonEditScreenHeaderFragment
import com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments.PersonEditScreenPhoneFragment
import com.jalmetia.myme.v6.activities.personView.personEditScreen.perosnEditScreenFragments.PersonEditScreenSocialInfoFragment

class PersonEditScreenActivity : MasterActivity() {

    companion object {
        /**
         * Builds the intent this screen expects, carrying the person's id under "person_id", which
         * onCreate reads back and requires.
         */
        fun createIntent(person: PersonInterface, context: Context): Intent {
            return Intent(context, PersonEditScreenActivity::class.java).apply {
                putExtra("person_id", person.id)
            }
        }
    }

    /**
     * Assigned in onCreate before any menu, back or result handling reads it.
     */
    lateinit var viewModel: PersonEditScreenViewModel

    override fun getActivityConfig(): ActivityConfig = ActivityConfig.form()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_person_screen)
        // Creation stops with an exception when the id is missing, because the view model factory
        // needs it to load the person.
        val personId = intent.getStringExtra("person_id") ?: throw RuntimeException("Edit screen must be open with a person_id")

        // The provider keeps the view model across configuration changes, so the factory builds
        // it, and loads the person, only the first time.
        viewModel = ViewModelProviders
            .of(this, PersonEditScreenViewModel.Factory(application, personId))
            .get(PersonEditScreenViewModel::class.java)

        setFragments()

        // Each request is cleared by posting null before it is handled. That null also reaches
        // this observer and is skipped by the let, so a request is not started again when the
        // observer re-attaches.
        viewModel.onIntentRequest.observe(this, Observer {
            it?.let {
                viewModel.onIntentRequest.postValue(null)
                val requestCode = it.requestCode
                // A request code means the result is wanted, which then arrives through
                // onActivityResult.
                if (requestCode != null) startActivityForResult(it.intent, requestCode)
                else startActivity(it.intent)
            }
        })

        title = viewModel.person.displayName

    }

    /**
     * Adds one fragment per section container and runs on every onCreate.
     */
    private fun setFragments() {
        Utils.fragmentTransaction(this, PersonEditScreenHeaderFragment(), R.id.person_edit_screen_header_fragment, false)
        Utils.fragmentTransaction(this, PersonEditScreenPhoneFragment(), R.id.person_edit_screen_phone_fragment, false)
        Utils.fragmentTransaction(this, PersonEditScreenEmailFragment(), R.id.person_edit_screen_email_fragment, false)
        Utils.fragmentTransaction(this, PersonEditScreenSocialInfoFragment(), R.id.person_edit_screen_social_fragment, false)
        Utils.fragmentTransaction(this, PersonEditScreenGroupsFragment(), R.id.person_edit_screen_groups_fragment, false)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // This runs again after invalidateOptionsMenu, so once isDone is true the done item is
        // disabled and cannot start a second save.
        if (viewModel.isDone.value == true) {
            menu.findItem(R.id.action_done).isEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        R.id.action_done -> {
            // Set before invalidateOptionsMenu so that rebuilding the menu sees the flag and
            // disables the item.
            viewModel.isDone.value = true
            invalidateOptionsMenu()
            // Showing the overlay and making it clickable keeps taps from reaching the form
            // beneath while the save runs.
            findViewById<ConstraintLayout>(R.id.edit_screen_progress_holder).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.edit_screen_progress_holder).isClickable = true
            // finish is passed as the completion callback, so the screen closes only when
            // commitChanges reports it is done.
            viewModel.saveChanges { finish() }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Leaving is blocked while isDone is true, and the view model's goToGroupPicker also sets
        // this flag.
        if (viewModel.isDone.value == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are forwarded, so cancelled picks never reach the view model.
        // postValue delivers the result on the main thread later.
        if (resultCode == Activity.RESULT_OK) {
            /** Indicate the view model layer that we have an new activity result */
            viewModel.onIntentResultLiveData.postValue(IntentResult(requestCode, resultCode, data))
        }
    }

}
