/*
 * Drives a backup and restore workflow by swapping fragments in a main container and toggling
 * three status overlays. Boolean streams from BackupRestoreViewModel show the no-signal, charger
 * and wifi overlays while their condition is false. The active record stream and
 * CommunicationViewModel requests open record-state, session, record-action and back navigation,
 * and also set the title. Confirmation alerts from the view model become dialogs whose confirm
 * button calls back into it. Every Rx subscription is passed to disposedBy(bag).
 */
package com.jalmetia.myme.v6.activities.backupRestore

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity

/**
 * Entry point for syncing and restoring sessions using an existing wifi network.
 *
 * The activity decides which state of the workflow is currently being used and displays
 * the correct child fragment in the fragment container view.
 */

class BackupRestoreActivity : MasterActivity() {
    /**
     * Built lazily with its Factory, so it is first created on first access in onCreate.
     */
    internal val viewModel: BackupRestoreViewModel by lazy {
        ViewModelProviders.of(this, BackupRestoreViewModel.Factory()).get(BackupRestoreViewModel::class.java)
    }

    /**
     * Created with the default provider and scoped to this activity, so its requests come through
     * a single instance.
     */
    private val communication: CommunicationViewModel by lazy {
        ViewModelProviders.of(this).get(CommunicationViewModel::class.java)
    }

    override fun getActivityConfig(): ActivityConfig =
        ActivityConfig.details("Settings")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the subscriptions below, because their callbacks look up views by id.
        setContentView(R.layout.backup_activity)

        // An overlay is visible only while its condition is false. For example, connected=false
        // shows no_myme_signal, and connected=true hides it with GONE.
        viewModel.getMymeConnectedRx().subscribe{
            connected -> findViewById<FrameLayout>(R.id.no_myme_signal).visibility = if (!connected) View.VISIBLE else View.GONE
        }.disposedBy(bag)

        viewModel.getChargerConnectedRx().subscribe{
            charging -> findViewById<FrameLayout>(R.id.connect_charger).visibility = if(!charging) View.VISIBLE else View.GONE
        }.disposedBy(bag)

        viewModel.getWifiConnectedRx().subscribe{
            wifi -> findViewById<FrameLayout>(R.id.connect_wifi).visibility = if(!wifi) View.VISIBLE else View.GONE
        }.disposedBy(bag)

        // A null record maps to "", which the filter drops. Because distinctUntilChanged runs
        // before the filter, ids A, A, null, A become A, "", A, so FragmentRecordState opens
        // twice.
        viewModel.getActiveRecordRx().map { it.value?.id ?: "" }
            .distinctUntilChanged()
            .filter { it.isNotEmpty() }
            .subscribe {
                id ->
                val fragment = FragmentRecordState.newInstance(id)

                Utils.fragmentTransaction(
                    this,
                    fragment,
                    R.id.main_fragment_container,
                    true)
        }.disposedBy(bag)

        communication.requestOpenSessionDetails.subscribe{
            id ->
            val fragment = FragmentRecordsForSession.newInstance(id)
            Utils.fragmentTransaction(
                this,
                fragment,
                R.id.main_fragment_container,
                true)
        }.disposedBy(bag)

        communication.requestOpenRecord.subscribe{
            id ->
            val fragment = FragmentRecordActions.newInstance(id)
            Utils.fragmentTransaction(
                this,
                fragment,
                R.id.main_fragment_container,
                true)
        }.disposedBy(bag)

        communication.requestGoBack.subscribe {
            onBackPressed()
        }.disposedBy(bag)

        communication.title.subscribe{
            title -> setTitle(title)
        }.disposedBy(bag)

        // consume handles each alert event once. Confirming passes the alert's record and action
        // to onConfirmedAlert, and cancelling does nothing.
        viewModel.confirmationAlerts.observe(this, Observer {
            it?.consume {
                Dialogs.showConfirmationDialog(
                        this,
                        lifecycle,
                        null,
                        it.message,
                        it.buttonText,
                        R.color.red,
                        {
                            viewModel.onConfirmedAlert(it.record, it.action)

                        },
                        {})
            }
        })

        // Initial fragments are added only on first creation, so a recreated activity does not add
        // a second copy of each.
        if(savedInstanceState == null){
            Utils.fragmentTransaction(
                this,
                FragmentAvailableSessions(),
                R.id.main_fragment_container,
                false)

            Utils.fragmentTransaction(
                this,
                FragmentConnectToCharger(),
                R.id.connect_charger,
                false)

            Utils.fragmentTransaction(
                this,
                FragmentNoMyMeSignal(),
                R.id.no_myme_signal,
                false)

            Utils.fragmentTransaction(
                this,
                FragmentConfigureMyMeWifi(),
                R.id.connect_wifi,
                false)

        }
    }

    override fun onBackPressed() {
        // When canNavigateBack is false, back finishes the activity instead of using the default
        // back handling.
        if(viewModel.canNavigateBack){
            super.onBackPressed()
        }
        else {
            finish()
        }
    }
}
