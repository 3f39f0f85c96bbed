/*
 * Application subclass that starts logging in every process and does the rest of its setup only in
 * the app's main process. That setup covers the cloud API, managers, settings, image logic,
 * charts, push handlers and reactive subscriptions. The subscriptions react to handshake results,
 * EULA events, Bluetooth state, onboarding and foreground state by starting activities, showing
 * dialogs or starting a foreground service. Most subscriptions go into one CompositeDisposable
 * that is never cleared, so they last as long as the process. reset and makeFactoryReset tear down
 * stored state once the BLE connection is deleted or the device reboots.
 */
package com.jalmetia.myme

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Process
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.multidex.MultiDexApplication
import com.zalvalin.ChartsManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.interfaces.Invoker
import com.syroza.Logging
import com.syroza.logger
import com.zaldevio.ConnectionResult
import com.jalmetia.awslogsuploader.dataModel.FeatureConfig
import com.jalmetia.ble.BleManager
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.lib_notifications.PushNotificationsManagerLib
import com.jalmetia.logic_common.BleLogic
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.ImageCacheLogic
import com.jalmetia.logic_myme.Initialization
import com.jalmetia.logic_myme.extensions.combineLatestWith
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.image.loader.ImageLoaderLogic
import com.jalmetia.logic_myme.image.loader.ImagesPreLoader
import com.jalmetia.logic_myme.image.uploader.ImageUploaderLogic
import com.jalmetia.logic_myme.meStatsLogic.MeStatsLogic
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.logic_myme.phoneContacts.AndroidContactsUploader
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import com.jalmetia.myme.cloudManager.AwsV8Api
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.mymeLogger.MyMeLogger
import com.jalmetia.myme.notifications.BatteryPushNotificationsHandler
import com.jalmetia.myme.notifications.RememberMyMePushNotificationsHandler
import com.jalmetia.myme.notifications.SwuPushNotificationHandler
import com.jalmetia.myme.notifications.people.NameTagNotificationHandler
import com.jalmetia.myme.notifications.people.PeoplePushNotificationsHandler
import com.jalmetia.myme.services.SyncingDbService
import com.jalmetia.myme.settings.SharedPrefDataStore
import com.jalmetia.myme.v6.activities.appBanner.AppMessagesManager
import com.jalmetia.myme.v6.activities.external.ExternalViewModel
import com.jalmetia.myme.v6.activities.handshake.errors.HandshakeMismatchDialogActivity
import com.jalmetia.myme.v6.activities.onboarding.OnboardingActivity
import com.jalmetia.myme.v6.activities.ongoingEvents.ErrorActivity
import com.jalmetia.myme.v6.activities.ongoingEvents.OngoingEulaActivity
import com.jalmetia.myme.v6.activities.ongoingEvents.RegistrationVerificationActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

class MyMeApplication : MultiDexApplication() {

    val myMeLogger by lazy {
        MyMeLogger.getInstance(this)
    }

    lateinit var aws: AwsV8Api
    /**
     * Shared by the app-wide subscriptions and by the handlers that take it; it is never disposed,
     * so anything added here stays subscribed for the process lifetime.
     */
    private val neverDisposeBag = CompositeDisposable()
    /**
     * The notification handlers are lazy, so each is built on first use, which for all five is
     * initNotifications in the main process.
     */
    val batteryNotificationHandler by lazy {
        BatteryPushNotificationsHandler(this)
    }
    val peopleNotificationHandler by lazy {
        PeoplePushNotificationsHandler(this, neverDisposeBag)
    }
    val nameTagNotificationHandler by lazy {
        NameTagNotificationHandler(this, neverDisposeBag)
    }
    val rememberMyMePushNotificationsHandler by lazy {
        RememberMyMePushNotificationsHandler(this)
    }
    val swuPushNotificationsHandler by lazy {
        SwuPushNotificationHandler(this, neverDisposeBag)
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before any init step so the static reference is already set when the later
        // steps run.
        myMeApplication = this

        // Runs before the process check, so secondary processes still get logging, told via the
        // second argument whether they are the main one.
        initLogs()

        if (isMainProcess()) {
            initAwsServerV8()
            initManagers()
            initSettingsSharedPreferences()
            initImagesLogics()
            initCharts()
            initNotifications()
            registerConnectionResultChanges()
            registerEulaReceived()
            initAppMessages()
            initLongSyncsService()
            popupOnBleDisabled()
            initBleConnection()
        }
    }

    private fun initLogs() {
        // Debug mode is chosen by a case-insensitive match of "debug" anywhere in the build type,
        // so a type such as "stagingDebug" also counts.
        myMeLogger.init(BuildConfig.BUILD_TYPE.contains("debug", true), isMainProcess())
        logger.info("new session has started")
    }

    private fun initSettingsSharedPreferences() {
        sharedPrefDataStore =
            SharedPrefDataStore(getSharedPreferences("com.jalmetia.myme.settings", 0))
    }

    private fun initImagesLogics() {
        ImageCacheLogic.init(this)
        ImageLoaderLogic.init()
        ImageUploaderLogic.init()
        AndroidContactsUploader.init(this, contentResolver)
        ImagesPreLoader.init()
    }

    private fun initManagers() {
        logger.verbose("will init managers")
        LogicManager.init(this, neverDisposeBag)
    }

    private fun initNotifications() {
        PushNotificationsManagerLib.with(settingsDataStore)
        PushNotificationsManagerLib.withForegroundServicesHelp(this)
        PushNotificationsManagerLib.use(batteryNotificationHandler)
        PushNotificationsManagerLib.use(peopleNotificationHandler)
        PushNotificationsManagerLib.use(nameTagNotificationHandler)
        PushNotificationsManagerLib.use(rememberMyMePushNotificationsHandler)
        PushNotificationsManagerLib.use(swuPushNotificationsHandler)
    }

    private fun initCharts() {
        // Receives whether the default charts already exist, and the flag is set right after, so
        // only the first launch sees false and later launches see true.
        ChartsManager.getInstance()
            .initCharts(this, Initialization.hasCreatedDefaultCharts(this))
        if (!Initialization.hasCreatedDefaultCharts(this)) {
            Initialization.setCreatedDefaultCharts(this)
        }
    }

    /**
     * Runs task at most once, on the first true value the foreground stream emits after this call.
     * The subscription is kept in neverDisposeBag, so a task still waiting when the app never
     * returns to foreground is held until the process ends.
     */
    internal fun whenAppInForeground(task: () -> Unit) {
        JalmetiaActivity
            .isAppInForegroundRx
            .filter { it }
            .take(1)
            .subscribe {
                task()
            }
            .disposedBy(neverDisposeBag)
    }

    private fun registerConnectionResultChanges() {
        // Maps each handshake result to a screen. needsEmail and needsVerification open the same
        // activity with false and true, error opens ErrorActivity, needsUpgrade opens the mismatch
        // dialog and success configures analytics. Activities started from this application
        // context need FLAG_ACTIVITY_NEW_TASK.
        HandshakeLogic.connectionStateRx
            .subscribe {
                if (it == ConnectionResult.needsEmail) {
                    // Email and verification prompts are skipped entirely until onboarding has
                    // passed.
                    if (!OnboardingLogic.isOnboardingPassed()) {
                        return@subscribe
                    }
                    whenAppInForeground {
                        // The state is read again when the task finally runs, because it may have
                        // changed while the app waited in the background; a stale prompt is then
                        // dropped.
                        if (HandshakeLogic.connectionState != ConnectionResult.needsEmail) {
                            return@whenAppInForeground
                        }
                        val intent =
                            RegistrationVerificationActivity.createIntent(false, this).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                        startActivity(intent)
                    }
                } else if (it == ConnectionResult.needsVerification) {
                    if (!OnboardingLogic.isOnboardingPassed()) {
                        return@subscribe
                    }
                    whenAppInForeground {
                        if (HandshakeLogic.connectionState != ConnectionResult.needsVerification) {
                            return@whenAppInForeground
                        }
                        val intent =
                            RegistrationVerificationActivity.createIntent(true, this).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                        startActivity(intent)
                    }
                } else if (it is ConnectionResult.needsUpgrade) {
                    // Unlike the other branches, this one runs without checking onboarding, and it
                    // marks onboarding as not passed after opening the dialog.
                    whenAppInForeground {
                        val intent =
                            HandshakeMismatchDialogActivity.createIntent(this, it).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                        startActivity(intent)
                        OnboardingLogic.setOnboardingNotPassed()
                    }
                } else if (it is ConnectionResult.error) {
                    whenAppInForeground {
                        // Onboarding is checked here only when the deferred task runs, not when
                        // the error arrives.
                        if (OnboardingLogic.isOnboardingPassed()) {
                            val intent = Intent(this, ErrorActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(intent)
                        }
                    }
                } else if (it is ConnectionResult.success) {
                    setupAnalytics()
                }
            }
            .disposedBy(neverDisposeBag)
    }

    /**
     * Sends the user's analytics choice to the device as the string "true" or "false" with empty
     * callbacks, so a failed write is ignored, and applies the same choice to Firebase collection.
     */
    internal fun setupAnalytics() {
        val enabled = OnboardingLogic.isUserEnabledAnalytics()
        ControlLogic
            .getInstance()
            .api
            .configSetValuePut(
                "kAnalyticsTracksEnabled",
                enabled.toString(),
                {},
                {})
        FirebaseAnalytics.getInstance(this)
            .setAnalyticsCollectionEnabled(enabled)
    }

    private fun registerEulaReceived() {
        // Only EULAs that arrive after onboarding, are not yet accepted and carry a non-empty URL
        // get through.
        val eulaReceivedRx = HandshakeLogic.onEulaReceivedRx
            .filter { OnboardingLogic.isOnboardingPassed() }
            .filter { !it.accepted && !it.urlString.isNullOrEmpty() }
        val appOnForeground = JalmetiaActivity.isAppInForegroundRx.filter { it }
        // The pair's first item is the EULA event. distinctUntilChanged drops a pair equal to the
        // previous one, so a foreground emission alone does not reopen the screen while the EULA
        // objects compare equal.
        eulaReceivedRx
            .combineLatestWith(appOnForeground)
            .distinctUntilChanged()
            .doOnNext {
                val intent =
                    OngoingEulaActivity.createIntent(it.first, this).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                startActivity(intent)
            }
            .subscribe()
            .disposedBy(neverDisposeBag)
    }

    private fun initAppMessages() {
        //init app banner data
        AppMessagesManager.init()
    }

    /**
     * Reduces the sync state to "a sync value is present"; after distinctUntilChanged and the
     * filter, the foreground service starts once per change from absent to present, and also when
     * the first state seen already has a value.
     */
    private fun initLongSyncsService() {
        BleLogic
            .getApiRequestsRx()
            .syncState
            .map { it.value != null }
            .distinctUntilChanged()
            .filter { it }
            .subscribe {
                val serviceIntent = Intent(this, SyncingDbService::class.java)
                ContextCompat.startForegroundService(this, serviceIntent)
            }
            .disposedBy(neverDisposeBag)
    }


    private fun popupOnBleDisabled() {
        // Emits true only while Bluetooth is off, onboarding is finished and the app is in
        // foreground. The dialog is offered on each change into that combined state, not on every
        // emission.
        Observables.combineLatest(
            BleManager
                .getInstance()
                .isBTEnabledRx()
                .map { !it },
            OnboardingLogic
                .onboardingFinishedState,
            JalmetiaActivity.isAppInForegroundRx
        )
            .map { it.first && it.second && it.third }
            .distinctUntilChanged()
            .filter { it }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Bluetooth is read again after the hop to the main thread, since it may have
                // turned back on in between.
                if (BleManager.getInstance().isBTEnabled()) {
                    return@subscribe
                }
                // With no open activity the dialog is skipped for this transition; it appears
                // again only after the combined state drops to false and returns to true.
                val activity = JalmetiaActivity.currentOpenActivity?.get() ?: return@subscribe
                val dialog =
                    Dialogs.showNeutralDialog(
                        activity,
                        activity.lifecycle,
                        "Phone Bluetooth Disabled",
                        "It seems like your phone's Bluetooth is off, or an error occurred.\n\nTry toggling the Bluetooth off and on again from the phone Settings"
                    )
                // Closes the dialog the first time Bluetooth reports enabled; take(1) ends this
                // inner subscription after that one event.
                BleManager
                    .getInstance()
                    .isBTEnabledRx()
                    .filter { it }
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (dialog.dialog.isShowing) {
                            dialog.cancel()
                        }
                    }
            }
            .disposedBy(neverDisposeBag)
    }

    private fun initBleConnection() {
        // Users who passed onboarding are reconnected at startup; otherwise any stored BLE
        // connection is deleted.
        if (OnboardingLogic.isOnboardingPassed()) {
            BleManager.getInstance().userAskingToConnect()
        } else {
            BleManager.getInstance().userAskingToDeleteConnection(true) {}
        }
        BleManager
            .getInstance()
            .connectionDetails
            .subscribe {
                // Every BLE connection-state change is recorded as the "ble_state" crash-report
                // key, so a crash report carries the most recent state.
                MyMeLogger.getInstance(this).crashlytics.addCrashlyticsInfo("ble_state", it.name)
            }
            .disposedBy(neverDisposeBag)
    }

    private fun initAwsServerV8() {
        // aws is lateinit and assigned only here, so it exists only after onCreate in the main
        // process.
        aws = AwsV8Api(this)
        aws.registerPhoneOnServer()
        // After registration reports true, the feature list is fetched on the computation
        // scheduler; a null result becomes an empty array. This subscription is not added to
        // neverDisposeBag.
        aws.phoneRegisteredRx
            .observeOn(Schedulers.computation())
            .filter { it }
            .map { aws.getListOfFeatures {} ?: arrayOf() }
            .doOnNext {
                turnOnAndOffFeatures(it)
            }
            .subscribe()
    }

    private fun turnOnAndOffFeatures(features: Array<FeatureConfig>?) {
        // Nothing is logged for a null array. Each of the four listed keys gets a labelled line,
        // and every feature, listed or not, also gets the generic line below.
        features?.forEach {
            when (it.key) {
                "boothguru_enabled" -> logger.verbose("BoothGuru is ${it.values.joinToString()}")
                "mobile.contacts.sync_phone_contacts" -> logger.verbose("Mobile contacts sync phone contacts is ${it.values.joinToString()}")
                "mobile.contacts.profile_image_suggestions_enabled" -> logger.verbose("Mobile contacts profile image suggestions is ${it.values.joinToString()}")
                "profile_image_suggestions" -> logger.verbose("Profile image suggestor is ${it.values.joinToString()}")
            }
            logger.verbose("Features list = ${it.key}: [${it.values.joinToString()}]")
        }
    }

    /**
     * All clearing waits for the BLE connection deletion to call back, so none of it runs if that
     * callback never fires. With openOnBoarding, NEW_TASK plus CLEAR_TASK drops the existing back
     * stack before onboarding opens. completion runs last, after the onboarding activity has been
     * started.
     */
    fun reset(openOnBoarding: Boolean, completion: Runnable? = null) {
        logger.stackTrace(Logging.Levels.DEBUG, 136)
        logger.verbose("app will reset")
        BleManager.getInstance().userAskingToDeleteConnection(true, Runnable {
            OnboardingLogic.setOnboardingNotPassed()
            MeStatsLogic.clearSelectedDateRange()
            ExternalViewModel.clearSocialConnection()
            JalmetiaDatabase.clearAll()
            MyMeSerialIdManager.deleteSerial()
            HandshakeLogic.resetMyMeWifiNeeds()
            ImageLoaderLogic.deleteAll()
            ImageCacheLogic.clearMemoryCache()
            ChartsManager.getInstance().deleteAllCharts()
            ContextCompat.getSystemService(this, NotificationManager::class.java)?.cancelAll()
            PhoneContactsHelper.clearLastModified(this)
            if (openOnBoarding) {
                val intent = Intent(app, OnboardingActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
            }
            completion?.run()
        })
    }

    /**
     * Overload for Kotlin lambdas that wraps completion in a Runnable and calls the version above.
     */
    fun reset(openOnBoarding: Boolean, completion: () -> Unit) {
        reset(openOnBoarding, Runnable { completion() })
    }

    override fun onLowMemory() {
        super.onLowMemory()
        logger.warning("Memory is low! Clearing caches.")
        // The image logic is initialized only in the main process, so its caches are cleared only
        // there.
        if (isMainProcess()) {
            ImageLoaderLogic.clearMemory()
            ImageCacheLogic.clearMemoryCache()
        }
    }

    /**
     * False when the process name cannot be found, because privateProcessName is then null and
     * cannot equal the package name.
     */
    private fun isMainProcess(): Boolean = packageName == privateProcessName

    /**
     * Finds this process's name by matching its pid in the running-process list, and returns null
     * when no entry matches.
     */
    private val privateProcessName: String? get() {
        val pid = Process.myPid()
        val manager =
            this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process in manager.runningAppProcesses) {
            if (process.pid == pid) {
                return process.processName
            }
        }
        return null
    }

    /**
     * Returns a deferred action, so no request is sent until the returned lambda is invoked.
     */
    fun makeFactoryReset(handler: Handler, context: Context, lifecycle: Lifecycle): () -> Unit {
        return {
            ControlLogic
                .getInstance()
                .api
                .systemFactoryResetPut({
                    logger.verbose("factory reset completed successfully with result $it")
                    // The serial id is cleared as soon as the factory reset succeeds, before the
                    // reboot is requested.
                    LogicManager.clearSerialIdFromPreferences(this)
                    handler
                        .post {
                            // Without an open activity no dialog is shown, so the reboot is never
                            // requested and reset does not run.
                            val activityToPresentOn =
                                JalmetiaActivity.currentOpenActivity?.get() ?: return@post
                            Dialogs.showNeutralDialog(
                                activityToPresentOn,
                                activityToPresentOn.lifecycle,
                                "Reboot MyMe",
                                "MyMe needs to Reboot in order to complete the operation"
                            ) {
                                // The reboot is requested only from the dialog's callback. Both
                                // success and ARMNotConnectedError lead to a full reset that opens
                                // onboarding, while any other reboot error is only logged.
                                ControlLogic.getInstance().api
                                    .systemRebootPut({
                                        reset(true)
                                    }, {
                                        when (it) {
                                            is Invoker.ARMNotConnectedError -> reset(true)
                                            else -> {
                                                logger.warning(
                                                    "error in rebooting MyMe on factory reset ",
                                                    it
                                                )
                                            }
                                        }
                                    })
                            }
                        }
                }, {
                    logger.warning("error in factory reset ", it)
                })

        }
    }
}
