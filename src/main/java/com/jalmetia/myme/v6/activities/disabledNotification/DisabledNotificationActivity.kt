/*
 * Shows the contacts whose notifications are off, in either a manual or an automatic mode chosen
 * by the DisabledNotificationType passed through createIntent. The mode decides which view model
 * is created on this activity and which fragment is placed in the container. In manual mode the
 * activity also listens to the view model's events. It opens the add screen with the current
 * contact ids, or shows an Enable dialog before deleting a contact from the list.
 */
package com.jalmetia.myme.v6.activities.disabledNotification

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.disabledNotification.add.DisabledNotificationAddActivity
import com.jalmetia.myme.v6.activities.disabledNotification.auto.AutoDisabledNotificationViewModel
import com.jalmetia.myme.v6.activities.disabledNotification.auto.AutoDisabledNotificationsFragment
import com.jalmetia.myme.v6.activities.disabledNotification.manual.ManualDisabledNotificationViewModel
import com.jalmetia.myme.v6.activities.disabledNotification.manual.ManualDisabledNotificationsFragment
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity

class DisabledNotificationActivity : MasterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_without_notification)

        // A missing extra falls back to Manual, while an extra of another Serializable type fails
        // the cast and throws.
        val type = intent.getSerializableExtra(DISABLED_TYPE_KEY)
            ?.let { it as DisabledNotificationType }
                ?: DisabledNotificationType.Manual

        when (type) {
            is DisabledNotificationType.Auto -> initAuto(type)
            is DisabledNotificationType.Manual -> initManual()
        }
    }

    override fun getActivityConfig() = ActivityConfig.details("Contacts Without Notifications")

    private fun initManual() {
        val viewModel = ViewModelProviders.of(this).get(ManualDisabledNotificationViewModel::class.java)

        viewModel.openSourcePickerLiveData.observe(this, Observer {
            startActivity(DisabledNotificationAddActivity.createIntent(this, viewModel.getContactsIdsList()))
        })
        // Here it is the item to delete, and its personId is only removed once the user presses
        // Enable.
        viewModel.openDeleteDialogLiveData.observe(this, Observer {
            Dialogs.showConfirmationDialog(this, lifecycle, "Enable notification", "Enable notifications for ${it.displayName}",
                positiveText = "Enable", confirm = {
                    viewModel.deleteItemFromList(it.personId)
                })
        })

        // 2131296683 is the fragment container view id
        Utils.fragmentTransaction(this, ManualDisabledNotificationsFragment(), 2131296683, false)
    }

    private fun initAuto(type: DisabledNotificationType.Auto) {
        // Created with the Factory so that it gets the Auto limits. It is stored on this activity,
        // so later requests for it from the same owner return this instance.
        val viewModel = ViewModelProviders
            .of(this, AutoDisabledNotificationViewModel.Factory(type))
            .get(AutoDisabledNotificationViewModel::class.java)

        Utils.fragmentTransaction(this, AutoDisabledNotificationsFragment(), 2131296683, false)
    }

    companion object {

        val DISABLED_TYPE_KEY = "disabled_type"

        fun createIntent(context: Context, disabledNotificationType: DisabledNotificationType) =
            Intent(context, DisabledNotificationActivity::class.java).apply {
                putExtra(DISABLED_TYPE_KEY, disabledNotificationType)
            }
    }
}
