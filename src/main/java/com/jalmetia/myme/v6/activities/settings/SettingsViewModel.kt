/*
 * Fills preference screens for the settings area: a caller hands one of the build functions a
 * Context and a PreferenceScreen, and that function creates Preference items and appends them in
 * display order. Static items get their text at build time. Live items subscribe to Rx streams of
 * connection, version or backup state, observed on the main thread and added to bag. Those
 * subscriptions update enabled state, titles, summaries or intents as values arrive. Click
 * listeners call into BLE, database, location and dialog helpers. The caller should call
 * clearScreens before building a screen again, and onCleared ends everything for good.
 */
package com.jalmetia.myme.v6.activities.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.zalvalin.ChartsManager
import com.syroza.logger
import com.jalmetia.ble.BleManager
import com.jalmetia.ble.invoker.BleInvoker
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.lib_notifications.PushNotificationsManagerLib
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.firebase.MymeFirebase
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.locations.LocationsLogic
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import com.jalmetia.myme.BuildConfig
import com.jalmetia.myme.MyMeApplication
import com.jalmetia.myme.R
import com.jalmetia.myme.app
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.settings.DynamicMenuActivity
import com.jalmetia.myme.swu.SWUSyncActivity
import com.jalmetia.myme.v6.activities.backupRestore.BackupRestoreActivity
import com.jalmetia.myme.v6.activities.external.ExternalTagActivity
import com.jalmetia.myme.v6.activities.social.SocialActivity
import com.jalmetia.myme.v6.activities.wifi.WifiActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.disposables.CompositeDisposable

/**
 * Builds the preference screens for settings. Live items are bound to Rx streams whose
 * subscriptions all go into bag, so they keep tracking device state until the activity is rebuilt
 * (its screens are built again then) or onCleared.
 */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Casts the constructor argument once, so a ViewModel created with any other Application type
     * fails here with a ClassCastException instead of later at a notification handler call.
     */
    private val application: MyMeApplication = app as MyMeApplication
    /**
     * Holds every subscription made by the build functions. Calling a build function again adds a
     * second set of subscriptions, and both stay live until clearScreens or onCleared.
     */
    private val bag = CompositeDisposable()

    /** Ends the bindings of every screen built so far, which hold the activity they were built in. */
    fun clearScreens() = bag.clear()

    private val _requestOpenFragment = MutableLiveData<String>()
    val requestOpenFragment: LiveData<String>
        get() = _requestOpenFragment


    //MyMe settings screen
    fun buildMain(context: Context, screen: PreferenceScreen) {

        val myMe = Preference(context).apply {

            key = "myme"
            title = "MyMe"
            setIcon(R.drawable.ic_myme_full)
            setViewId(2131296899)
            fragment = SettingsMyMeFragment::class.java.name
        }

        screen.addPreference(myMe)

        // Software Update
        val softwareUpdate = Preference(context).apply {
            key = "software_update"
            title = "Software Update"
            setIcon(R.drawable.ic_system_update_black_24dp)
            setViewId(2131297301)
            intent = Intent(context, SWUSyncActivity::class.java)
            // The update state is read once, while the screen is built. A pending version that
            // appears later adds no badge until buildMain runs again.
            val swuState = db.swu.data
            if (swuState.nextVersionState != null) {
                //a newer version is pending, mark with a badge
                setBadge()
            }
        }

        // Disabled, with the disconnected summary, until the BLE invoker reports ready; an item
        // built before the first emission keeps its default enabled state.
        softwareUpdate.enabledAndSummaryBy(BleInvoker.getInstance().isReadyRx)

        screen.addPreference(softwareUpdate)

        // General screen
        //only when connected and ready, we can open the dynamic menu
        val generalSettings = Preference(context).apply {
            key = "general"
            title = "General Settings"
            setIcon(R.drawable.ic_settings_black_24dp)
            setViewId(2131296685)
        }

        // Enabling follows the handshake connection, while the intent comes from the version
        // stream below. An item that is enabled before any version has arrived has no intent to
        // launch.
        generalSettings.enabledAndSummaryBy(HandshakeLogic.isConnectedRx())

        // distinctUntilChanged() drops a version equal to the previous one, so the intent is not
        // rebuilt for a repeated value.
        SystemLogic
                .getInstance()
                .softwareVersionRx
                .distinctUntilChanged()
                .observeOn(mainThread())
                .subscribe { softwareVersion ->
                    val intent = DynamicMenuActivity.createIntent(
                            context,
                            softwareVersion
                    )

                    // Replaces the intent on each new version, so a click opens the menu built for
                    // the most recent version reported by the device.
                    generalSettings.intent = intent
                }
                .disposedBy(bag)


        screen.addPreference(generalSettings)


        //Wifi settings
        //only when connected and ready, we can open the wifi menu
        val wifiSettings = Preference(context).apply {
            key = "wifi"
            title = "Setup MyMe wifi"
            setIcon(R.drawable.ic_wifi_black_24dp)
            setViewId(2131297318)
            intent = Intent(context, WifiActivity::class.java)
        }

        wifiSettings.enabledAndSummaryBy(BleInvoker.getInstance().isReadyRx)

        screen.addPreference(wifiSettings)


        //Records setting (backup and restore)
        val recordsSettings = Preference(context).apply {
            key = "records"
            title = "Backup and restore"
            setIcon(R.drawable.ic_settings_backup_restore_black_24dp)
            setViewId(2131296398)
            intent = Intent(context, BackupRestoreActivity::class.java)
        }

        // calculateState emits objects that carry both the enabled flag and the summary text, so
        // this item takes its state from backup logic rather than from the connection gate used by
        // its neighbours.
        BackupRestoreButtonState
                .calculateState()
                .observeOn(mainThread())
                .subscribe {
                    recordsSettings.isEnabled = it.isEnabled
                    recordsSettings.summary = it.summary
                }
                .disposedBy(bag)

        screen.addPreference(recordsSettings)

        // A category with an empty title is added only as a visual separator between the device
        // items and the personal items.
        screen.addPreference(getCategory(context, ""))

        val notifications = Preference(context).apply {
            key = "notifications"
            title = "Notifications"
            setIcon(R.drawable.ic_bell)
            setViewId(2131296955)
            fragment = SettingsNotificationsFragment::class.java.name
        }

        screen.addPreference(notifications)

        val personalData = Preference(context).apply {
            key = "personal_data"
            title = "Personal Data"
            setViewId(2131296990)
            fragment = SettingsPersonalDataFragment::class.java.name
        }

        screen.addPreference(personalData)

        // Lowercasing first means a build type such as "Beta" also matches; a release build type
        // does not match, so the developer entry is never added there.
        if (BuildConfig.BUILD_TYPE.toLowerCase() in arrayOf("debug", "beta")) {
            val developerOptions = Preference(context).apply {
                key = "developer_options"
                title = "Developer Options"
                setIcon(R.drawable.ic_code)
                setViewId(2131296559)
                fragment = SettingsDeveloperFragment::class.java.name
            }

            screen.addPreference(developerOptions)
        }
    }


    //MyMe device screen
    fun buildMyMe(context: Context, screen: PreferenceScreen, lifecycle: Lifecycle) {

        //connected device section
        screen.addPreference(getCategory(context, "Connected Device"))

        //phone number
        val phoneNumber = Preference(context).apply {
            title = "Phone Number"
            setViewId(2131296374)
            // Read once at build time; "-----" is shown when onboarding has no phone number
            // stored.
            summary = OnboardingLogic.getUserPhoneNumber() ?: "-----"
            isIconSpaceReserved = false
        }
        screen.addPreference(phoneNumber)

        //ble status
        val bleStatus = Preference(context).apply {
            title = "BT status"
            setViewId(2131296409)
            // Placeholder until connectionStateRx first emits; after that each emission replaces
            // it with the connection's display string.
            summary = "loading..."
            isIconSpaceReserved = false
        }

        HandshakeLogic
                .connectionStateRx
                .observeOn(mainThread())
                .subscribe { connectionData ->
                    bleStatus.summary = connectionData.displayString
                }
                .disposedBy(bag)

        screen.addPreference(bleStatus)

        //version
        val version = Preference(context).apply {
            title = "Android version"
            setViewId(2131296374)
            summary = BuildConfig.BUILD_TYPE + " - " +
                    BuildConfig.VERSION_NAME +
                    " (build ${BuildConfig.VERSION_CODE})"
            isIconSpaceReserved = false
        }

        screen.addPreference(version)

        //serial
        val serial = Preference(context).apply {
            title = "Serial Number"
            setViewId(2131297099)
            // Keeps this text until getSerialId emits. The same applies to the hardware and
            // software items below, which use the shared disconnected summary text.
            summary = "Connect With your MyMe to enable"
            isIconSpaceReserved = false
        }

        MyMeSerialIdManager
                .getSerialId()
                .observeOn(mainThread())
                .subscribe { serialStr ->
                    serial.summary = serialStr
                }
                .disposedBy(bag)

        screen.addPreference(serial)

        //hardware
        val hardware = Preference(context).apply {
            title = "MyMe hardware version"
            setViewId(2131296719)
            summary = "Connect With your MyMe to enable"
            isIconSpaceReserved = false
        }

        SystemLogic
                .getInstance()
                .hardwareVersionRx
                .observeOn(mainThread())
                .subscribe { hardwareVersion ->
                    hardware.summary = hardwareVersion
                }
                .disposedBy(bag)

        screen.addPreference(hardware)


        //software
        val software = Preference(context).apply {
            title = "MyMe software version"
            setViewId(2131297129)
            summary = "Connect With your MyMe to enable"
            isIconSpaceReserved = false
        }

        SystemLogic
                .getInstance()
                .softwareVersionRx
                .observeOn(mainThread())
                .subscribe { softwareVersion ->
                    software.summary = softwareVersion
                }
                .disposedBy(bag)

        screen.addPreference(software)


        //connection status section
        screen.addPreference(getCategory(context, ""))

        val connectBle = Preference(context).apply {
            key = "connect_ble"
            title = "Connect"
            setIcon(R.drawable.ic_bluetooth_black_24dp)
            setViewId(2131296407)

            // Connection state is checked at the moment of the click, not taken from the title, so
            // the action matches the live state even if the title has not updated yet.
            setOnPreferenceClickListener {
                if(HandshakeLogic.isConnected()) {
                    BleManager.getInstance().userAskingToDisconnect {
                        //ignore result
                    }
                } else {
                    BleManager.getInstance().userAskingToConnect()
                }
                // Returning true marks the click as handled. The same holds for the other click
                // listeners in this class.
                true
            }
        }
        HandshakeLogic
                .isConnectedRx()
                .observeOn(mainThread())
                .subscribe {isConnected : Boolean ->
                    //change the text according to the current connection state
                    connectBle.title = if(isConnected) { "Disconnect Ble" } else { "Connect Ble" }
                }
                .disposedBy(bag)
        screen.addPreference(connectBle)


        //forget MyMe
        val forgetMyme = Preference(context).apply {
            key = "forget"
            title = "Forget Paired MyMe"
            setIcon(R.drawable.ic_disable_myme_full)
            setViewId(2131296681)
            setOnPreferenceClickListener {

                // Nothing is reset unless the user confirms; the call passes true to the reset
                // helper.
                Dialogs.showConfirmationDialog(
                        context, lifecycle,
                        message = "Are you sure?",
                        positiveText = "forget",
                        confirm = {
                            logger.verbose("will forget paired Myme")

                            app.reset(true)
                        }
                )

                true
            }
        }

        screen.addPreference(forgetMyme)


        //factory reset
        val handler = android.os.Handler()
        val factoryReset = Preference(context).apply {
            key = "reset"
            title = "Factory Reset MyMe"
            setIcon(R.drawable.ic_delete_forever_red_24dp)
            setViewId(2131296656)
            setOnPreferenceClickListener {

                // makeFactoryReset is called when the item is clicked, before the dialog opens.
                // Its return value is what runs if the user confirms.
                Dialogs.showConfirmationDialog(
                        context, lifecycle,
                        title = context.getString(R.string.confirm_factory_reset),
                        message = context.getString(R.string.confirm_factory_reset_msg),
                        positiveText = context.getString(R.string.reset),
                        confirmButtonColor = R.color.red,
                        confirm = app.makeFactoryReset(handler, context, lifecycle)
                )

                true
            }
        }

        HandshakeLogic
                .isConnectedRx()
                .observeOn(mainThread())
                .subscribe { b ->
                    factoryReset.apply {
                        isEnabled = b
                        summary = if (b) null else DISCONNECTED_MYME_SUMMARY
                        // The current title is interpolated as plain text, so formatting from the
                        // last update is dropped rather than nested. For example, a Spanned
                        // "Factory Reset MyMe" with b false becomes "<font
                        // color='lightgray'>Factory Reset MyMe</font>" before parsing.
                        title = getTitle(factoryReset.title, b)
                    }
                }
                .disposedBy(bag)

        screen.addPreference(factoryReset)


        //resync with MyMe
        val resync = Preference(context).apply {
            key = "resync"
            title = "Resync with MyMe"
            setIcon(R.drawable.ic_sync_black_24dp)
            setViewId(2131297046)
        }

        resync.enabledAndSummaryBy(HandshakeLogic.isConnectedRx())

        resync.setOnPreferenceClickListener {
            // Clears all local data with the refresh flag set, while the developer "Delete DB"
            // item clears without it.
            JalmetiaDatabase.clearAll(refreshRelevantData = true)
            true
        }

        screen.addPreference(resync)

    }

    companion object {
        /**
         * Summary shown on connection-gated items while they are disabled; enabledAndSummaryBy and
         * the inline gates put it on and set the summary back to null when enabled.
         */
        const val DISCONNECTED_MYME_SUMMARY = "Connect With your MyMe to enable"
        const val CHECKING_STATE_SUMMARY = "Checking..."
        const val GENERAL_ERROR_SUMMARY = "An error has occurred, try again later"
        const val NEEDS_WIFI_SUMMARY = "Connect your MyMe to wifi to enable"
        const val NEEDS_CHARGER_SUMMARY = "Connect your MyMe to charger to enable"
        /**
         * Summaries for the location capture switch in its off and on states.
         */
        private const val SIMPLE_SUMMARY_OFF: String = "Tap to enable"
        private const val SIMPLE_SUMMARY_ON: String = "Tap to disable"
    }

    /**
     * When enabled, the color argument is written into the tag as its decimal int value. The
     * default is Color.RED, which is -65536. When disabled, the tag uses the named color
     * lightgray.
     */
    private fun getTitle(str : CharSequence, isEnabled: Boolean, color: Int = Color.RED) =
            if (isEnabled)
                "<font color='$color'>$str</font>".toSpanned()
            else
                "<font color='lightgray'>$str</font>".toSpanned()



    /**
     * Holds actions on personal data. Each of them either changes stored data or asks for
     * confirmation first.
     */
    fun buildPersonalData(context: Context, screen: PreferenceScreen, lifecycle: Lifecycle) {

        //recreate default groups
        val requestOpenGroup = Preference(context).apply {
            title = "Recreate default groups"
            setIcon(R.drawable.ic_group_add_black_24dp)
            setViewId(2131297023)
            setOnPreferenceClickListener {
                logger.verbose("will re-create default groups")
                // The confirmation dialog is shown from the completion callback, so it appears
                // only after the groups are created; the callback runs on the database executor,
                // so the dialog is posted to the main thread.
                repo.groups.createDefaultTags {

                    // scheduleDirect returns a Disposable that is not kept, so this dialog post is
                    // not tied to bag.
                    mainThread().scheduleDirect { Dialogs.showDialogWithNoButtons(
                            context,
                            lifecycle,
                            message = "Default groups have been recreated!"
                    ) }
                }

                true
            }
        }
        screen.addPreference(requestOpenGroup)


        //capture locations
        val enableLocations = SwitchPreference(context).apply {
            key = "locations_capture_enabled"
            title = context.getString(R.string.collect_location_samples)
            setIcon(R.drawable.ic_location)
            setViewId(2131296816)
            setSummaryOn(SIMPLE_SUMMARY_ON)
            setSummaryOff(SIMPLE_SUMMARY_OFF)

            // The switch starts from the stored capture state at build time. Later changes made
            // outside this screen do not flip it.
            val areEnabled = LocationsLogic.isEnabled(context)
            isChecked = areEnabled

            setOnPreferenceChangeListener { preference, newValue ->

                if(newValue !is Boolean) {
                    // Returning false from a change listener rejects the change, so the switch
                    // keeps its old state.
                    return@setOnPreferenceChangeListener false
                }

                //should use key instead of title
                val key = preference.key
                // Any key other than this one is rejected the same way.
                if (key != "locations_capture_enabled") {
                    return@setOnPreferenceChangeListener false
                }

                // The capture state changes before true is returned, so the switch moves only
                // after the start or stop call has been made.
                if (newValue)
                    LocationsLogic.forceStartCapturingLocations(context)
                else
                    LocationsLogic.stopCapturingLocations(context)

                true
            }
        }
        screen.addPreference(enableLocations)


        //delete all data
        val deleteAllData = Preference(context).apply {
            title = context.getString(R.string.delete_all_personal_data)
            setIcon(R.drawable.ic_delete_forever_black_24dp)
            setViewId(2131296541)
            setOnPreferenceClickListener {
                // The three deletions start only after confirmation: charts, then location data,
                // then the remote user.
                Dialogs.showConfirmationDialog(
                        context = context,
                        lifecycle = lifecycle,
                        message = context.getString(R.string.confirm_personal_data_delete),
                        positiveText = context.getString(R.string.delete),
                        confirmButtonColor = R.color.red,
                        confirm = {
                            ChartsManager.instance.deleteAllCharts()
                            LocationsLogic.deleteAllData(context)
                            MymeFirebase.deleteFirebaseUser().doAfterTerminate {
                                // doAfterTerminate runs on both success and error, so the
                                // completion dialog appears even if the user deletion fails. The
                                // empty error handler only keeps the error from reaching RxJava's
                                // global handler.
                                Dialogs.showDialogWithNoButtons(
                                    context = context,
                                    lifecycle = lifecycle,
                                    message = context.getString(R.string.personal_data_deleted)
                                )
                            }.subscribe({}, {}).neverDispose()
                        })

                true
            }
        }

        screen.addPreference(deleteAllData)
    }

    //notifications settings screen
    fun buildNotifications(context: Context, lifecycle: Lifecycle, screen: PreferenceScreen) {

        // The global notifications switch comes first and has no category.
        screen.addPreference(PushNotificationsManagerLib.globalNotificationsPreference(context))
        //sections:

        //1. contacts notifications
        screen.addPreference(getCategory(context, "Contact Notifications"))
        // Each handler appends its own preferences to the same screen, so they fall under the
        // category added just before the call. Only the contact and name tag handlers receive the
        // lifecycle.
        application
                .peopleNotificationHandler
                .buildPreferences(context, screen, lifecycle)

        screen.addPreference(getCategory(context, "Name Tag Notifications"))
        application
                .nameTagNotificationHandler
                .buildPreferences(context, screen, lifecycle)

        //2. general notifications
        screen.addPreference(getCategory(context, "System Notifications"))
        application
                .rememberMyMePushNotificationsHandler
                .buildPreferences(context, screen)

        application
                .batteryNotificationHandler
                .buildPreferences(context, screen)

        application
                .swuPushNotificationsHandler
                .buildPreferences(context, screen)
    }

    /**
     * Returns a PreferenceCategory typed as Preference. An empty title gives the separator used in
     * buildMain and buildMyMe.
     */
    private fun getCategory(context: Context, title: String): Preference =
            PreferenceCategory(context).apply {
                setTitle(title)
                isIconSpaceReserved = false
                // shouldDisableView set to true means the category's view is drawn in its disabled
                // state along with its enabled state.
                shouldDisableView = true
            }

    /**
     * Developer items act directly on the database, BLE link and image store. Most of them have no
     * confirmation step, and a click runs its action at once.
     */
    fun buildDeveloperOptions(context: Context, screen: PreferenceScreen) {

        val errorTest = Preference(context).apply {
            key = "test_ble"
            title = "Test Ble Garbage"
            setViewId(2131297202)
            setOnPreferenceClickListener {

                val builder = android.app.AlertDialog.Builder(context)
                        .setTitle("Ready to test?")
                        .setMessage("We are going to reinitialize the application db. " +
                                "and then in middle of reinitializing the app will be killed. " +
                                "after it you will have to open the app again, and see if in the logs " +
                                "you see the 'Got wrong total size of packet' exception. ")
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            JalmetiaDatabase.reinitalize(db.faces.docName)

                            //wait for reinitalizing to start and then exit the app
                            android.os.Handler().postDelayed({
                                // Ends the process with status 1; the user must start the app
                                // again by hand.
                                System.exit(1)
                            }, 1000)
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                builder.show()

                true
            }
        }
        screen.addPreference(errorTest)


        val bleForget = Preference(context).apply {
            title = "Ble Forget MyMe"
            summary = "With no other side effect"
            setViewId(2131296408)
            setOnPreferenceClickListener {
                // Passes false to the connection delete call and ignores the callback result.
                BleManager.getInstance().userAskingToDeleteConnection(false) {
                    //ignore result
                }

                true
            }
        }
        screen.addPreference(bleForget)

        // faces reinitialize
        val reinitFaces = Preference(context).apply {
            title = "Reinitialize faces document"
            setViewId(2131297039)
            setOnPreferenceClickListener {
                // Reinitialises only the faces document; the next item does the same for
                // locations.
                JalmetiaDatabase.reinitalize(db.faces.docName)
                true
            }
        }
        screen.addPreference(reinitFaces)


        // locations reinitialize
        val reinitLocations = Preference(context).apply {
            title = "Reinitialize locations document"
            setViewId(2131297040)
            setOnPreferenceClickListener {
                JalmetiaDatabase.reinitalize(db.locations.docName)
                true
            }
        }
        screen.addPreference(reinitLocations)


        // force-sync documents

        // faces sync
        val syncFaces = Preference(context).apply {
            title = "Force-Sync faces document"
            setViewId(2131296678)
            setOnPreferenceClickListener {
                // Starts a sync of the faces document alone.
                JalmetiaDatabase.sync(db.faces.docName)
                true
            }
        }
        screen.addPreference(syncFaces)

        // ble disconnect
        val disconnectGatt = Preference(context).apply {
            title = "Disconnect BLE GATT"
            setViewId(2131296565)
            setOnPreferenceClickListener {
                BleManager.getInstance().userAskingToDisconnect {
                    //ignore result
                }

                true
            }
        }
        screen.addPreference(disconnectGatt)

        // social quick testing
        val socialActivity = Preference(context).apply {

            title = "Connect to Social"
            setViewId(2131297128)
            setOnPreferenceClickListener {

                // Starts the activity with no options bundle; ContextCompat does the startActivity
                // call on the given context.
                ContextCompat.startActivity(context, Intent(context, SocialActivity::class.java), null)
                true
            }
        }

        // Gates this item on the connection like enabledAndSummaryBy does, with the same summary
        // rules.
        HandshakeLogic
                .isConnectedRx()
                .observeOn(mainThread())
                .subscribe { b ->
                    socialActivity.isEnabled = b
                    socialActivity.summary = if (b) null else DISCONNECTED_MYME_SUMMARY
                }
                .disposedBy(bag)
        screen.addPreference(socialActivity)

        // external tags testing
        val externalTagsActivity = Preference(context).apply {

            title = "Social Google-Drive"
            setViewId(2131296575)
            setOnPreferenceClickListener {

                // The intent is built for the GoogleDrive tag source.
                ContextCompat.startActivity(
                        context,
                        ExternalTagActivity.createIntent(ExternalTagSource.GoogleDrive, context),
                        null)
                true
            }
        }

        HandshakeLogic
                .isConnectedRx()
                .observeOn(mainThread())
                .subscribe { b ->
                    externalTagsActivity.apply {
                        isEnabled = b
                        summary = if (b) null else DISCONNECTED_MYME_SUMMARY
                    }
                }
                .disposedBy(bag)
        screen.addPreference(externalTagsActivity)


        // delete DB
        val deleteDb = Preference(context).apply {
            title = "Delete DB"
            setViewId(2131296542)
            setOnPreferenceClickListener {
                // Clears local data without the refresh flag that the resync item passes.
                JalmetiaDatabase.clearAll()
                true
            }
        }
        screen.addPreference(deleteDb)


        val clearPics = Preference(context).apply {
            title = "Clean images"
            setViewId(2131296479)
            setOnPreferenceClickListener {
                // Deletes all images through the image loader and asks for no confirmation.
                ImageLoaderLogic.deleteAll()
                true
            }
        }
        screen.addPreference(clearPics)


        // log data
        val logDBSize = Preference(context).apply {
            title = "Log DB"
            setViewId(2131296479)
            setOnPreferenceClickListener {

                // Writes each document's contents to the debug log as one string per document.
                logger.debug("faces :" + db.faces.dataAsString)
                logger.debug("text :" + db.text.dataAsString)
                logger.debug("locations :" + db.locations.dataAsString)
                logger.debug("console :" + db.console.dataAsString)

                true
            }
        }
        screen.addPreference(logDBSize)
    }

    /**
     * Ties an item to a Boolean stream. For example, false makes the item disabled and sets
     * DISCONNECTED_MYME_SUMMARY, and true enables it and clears the summary. The subscription goes
     * into bag, so it lives as long as the other bindings of the screen.
     */
    private fun Preference.enabledAndSummaryBy(observable: Observable<Boolean>) {
        observable
                .observeOn(mainThread())
                .subscribe { b ->
                    isEnabled = b
                    summary = if (b) null else DISCONNECTED_MYME_SUMMARY
                }
                .disposedBy(bag)
    }

    /**
     * On API 24 and later this uses the legacy parse mode; older releases have only the
     * one-argument fromHtml.
     */
    private fun CharSequence.toSpanned(): Spanned =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(this.toString(), Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(this.toString())

    override fun onCleared() {
        // dispose, unlike clear, also makes bag dispose any later addition at once, so a build
        // function called after this point leaves no live bindings.
        bag.dispose()
    }

}
