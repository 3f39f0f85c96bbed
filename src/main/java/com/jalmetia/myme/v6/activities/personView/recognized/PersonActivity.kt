/*
 * Hosts the detail screen for one person. It reads the person id from the intent, builds a
 * PersonViewModel for it and fills five containers with the header, tags, meetings, reminders and
 * appearances fragments. The view model drives navigation through onNewActivityIsNeeded, closes
 * the screen through onPersonDelete and keeps the title in step with personLiveData. The menu
 * shows link or unlink depending on whether the person has an Android contact, and actions that
 * can change that rebuild the menu.
 */
package com.jalmetia.myme.v6.activities.personView.recognized

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.personView.PersonAppearancesFragment
import com.jalmetia.myme.v6.activities.personView.PersonTagsFragment
import com.jalmetia.myme.v6.activities.personView.PersonViewModel
import com.jalmetia.myme.v6.activities.personView.personEditScreen.PersonEditScreenActivity
import com.jalmetia.myme.v6.activities.personView.personMeetings.PersonMeetingsFragment
import com.jalmetia.myme.v6.activities.personView.personReminders.PersonReminderFragment
import com.jalmetia.myme.v6.activities.personView.personReminders.PersonRemindersViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PersonActivity : MasterActivity() {

    override fun getActivityConfig(): ActivityConfig = ActivityConfig.details()

    /**
     * Set in onCreate before setUi or the menu use it, and read directly by the menu callbacks.
     */
    lateinit var viewModel : PersonViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person)
        val personId = getPersonId(intent)

        viewModel = ViewModelProviders
                .of(this, PersonViewModel.Factory(application, personId)).get(PersonViewModel::class.java)

        viewModel.onNewActivityIsNeeded.observe(this, Observer {
            if (it != null) {
                // The event is cleared so it is not handled again after re-creation, and the
                // resulting null emission is skipped by the check above.
                viewModel.onNewActivityIsNeeded.postValue(null)
                val requestCode = it.requestCode
                // A request code means a result is expected in onActivityResult: if the code is
                // CONTACT_INTENT_PICK_CODE (2), the picked contact goes to linkToPhoneContact.
                if(requestCode != null){
                    startActivityForResult(it.intent, requestCode)
                }else {
                    startActivity(it.intent)
                }
            }
        })

        viewModel.onPersonDelete.observe(this, Observer {
            // Any emission, including null, closes the screen.
            finish()
        })
        viewModel.personLiveData.observe(this, Observer {person ->
            title = person.name
        })

        // The returned instance is not kept. The call only makes sure a reminders view model keyed
        // to this person exists in the activity's store before the fragments are added.
        ViewModelProviders
                .of(this, PersonRemindersViewModel.Factory(personId))
                .get(PersonRemindersViewModel::class.java)

        setUi()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.person_activity_menu, menu)
        menu?.let {
            // The last item is treated as the destructive one, and its title is recolored red over
            // its full length.
            val dangerMenuItem = it.getItem(menu.size() - 1)
            val spannableString = SpannableString(dangerMenuItem.title)
            spannableString.setSpan(ForegroundColorSpan(Color.RED), 0, spannableString.length, 0)
            dangerMenuItem.title = spannableString

            // Exactly one of link and unlink is visible, chosen by hasAndroidContact.
            menu.findItem(R.id.link_contact).apply {
                isVisible = !viewModel.person.hasAndroidContact
            }
            menu.findItem(R.id.unlink_contact).apply {
                isVisible = viewModel.person.hasAndroidContact
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.remove_photos -> viewModel.createNewTags()
            R.id.detail_edit -> {
                startActivity(PersonEditScreenActivity.createIntent(viewModel.getPersonFromDb(), this))
                return true
            }
            R.id.link_contact -> {
                // The lambda pushed to the view model's subject rebuilds the menu when invoked, so
                // link and unlink visibility follows the new contact state.
                viewModel.menuLinkButtonClicked.onNext {
                    invalidateOptionsMenu()
                }
            }
            R.id.unlink_contact -> {
                viewModel.unlinkToPhoneContact {
                    invalidateOptionsMenu()
                }
            }
            R.id.detail_delete -> {
                Dialogs.common.showConfirmDeleteDialog(this, lifecycle) {
                    viewModel.delete()
                }
                return true
            }
            MENU_DEBUG_CLEAR_ALL_LABELS -> {
                viewModel.unlinkToPhoneContact {
                    invalidateOptionsMenu()
                }
                return true
            }
        }

        // Branches that do not return above, such as remove_photos, link_contact and
        // unlink_contact, also reach the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            CONTACT_INTENT_PICK_CODE -> {
                // A cancelled pick or a result without data is ignored.
                if (resultCode == RESULT_OK && data != null) {

                    viewModel.linkToPhoneContact(data.data) {
                        // A true result closes the screen. Otherwise the menu is rebuilt so link
                        // and unlink visibility is recomputed.
                        if (it) {
                            finish()
                        } else {
                            invalidateOptionsMenu()
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun getPersonId(intent: Intent): String {
        return intent.getStringExtra(KEY_PERSON_ID) ?: throw RuntimeException("can't open PersonActivity without a person id")
    }

    private fun setUi() {
        // The person is read on a background coroutine, and the title change is posted to the UI
        // thread because views may only be changed there.
        GlobalScope.launch {
            viewModel.person.let { person ->
                runOnUiThread { title = person.name }
            }
        }

        Utils.fragmentTransaction(this, PersonHeaderFragment.newInstance(), R.id.fl_person_header, false)

        Utils.fragmentTransaction(this, PersonTagsFragment.newInstance(), R.id.view_pager_person, false)

        Utils.fragmentTransaction(this, PersonMeetingsFragment.newInstance(), R.id.fl_person_activity_conversations, false)

        Utils.fragmentTransaction(this, PersonReminderFragment.newInstance(), R.id.fl_person_activity_reminders, false)

        Utils.fragmentTransaction(this, PersonAppearancesFragment.newInstance(), R.id.fl_person_activity_appearance, false)
    }

    companion object {
        private const val KEY_PERSON_ID = "person_id"
        private const val CONTACT_INTENT_PICK_CODE = 2
        private const val MENU_DEBUG_CLEAR_ALL_LABELS = 10001

        /**
         * Callers open the screen through this, since the id key is private and onCreate throws
         * without it.
         */
        fun createIntent(personId: String, context: Context): Intent =
                Intent(context, PersonActivity::class.java).apply {
                    putExtra(KEY_PERSON_ID, personId)
                }
    }
}
