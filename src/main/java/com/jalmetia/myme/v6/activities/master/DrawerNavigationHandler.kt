/*
 * Builds and drives the side navigation drawer: it locks, opens and closes the drawer, keeps the
 * header showing link state, battery and charger state, and runs the actions behind menu items.
 * Construction wires everything, and the subscriptions made here are added to the caller's
 * disposable bag, so disposing that bag stops the header updates. The feedback item checks
 * connectivity once, zips logs with an optional screenshot, starts an upload, and opens a mail
 * chooser with the zip attached. Debug builds add three items that open diagnostic screens.
 */
package com.jalmetia.myme.v6.activities.master

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveDataReactiveStreams
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.google.android.material.navigation.NavigationView
import com.syroza.logger
import com.jalmetia.awslogsuploader.AwsTransferListener
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.BatteryChargerLevel
import com.jalmetia.logic_myme.MyMeSystemLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.BuildConfig
import com.jalmetia.myme.R
import com.jalmetia.myme.cloudManager.AwsV8Api
import com.jalmetia.myme.cloudManager.NetworkConnectionLiveData
import com.jalmetia.myme.cloudManager.alwaysOnOwner
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.debug.VisitsHistoryActivity
import com.jalmetia.myme.infrastructure.activities.LoggingActivity
import com.jalmetia.myme.infrastructure.activities.QueueActivity
import com.jalmetia.myme.mymeLogger.LoggerFileUtils
import com.jalmetia.myme.mymeLogger.MyMeLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File

class DrawerNavigationHandler(private val context: Context,
                              private val drawer: DrawerLayout,
                              private val navigationView: NavigationView,
                              private val bag: CompositeDisposable,
                              val lifecycle: Lifecycle) {
    /**
     * This init block runs before networkConnectionRx below is initialized. That is fine only
     * because the field is read later, from menu clicks, and never during construction.
     */
    init {
        initNavigation()
    }

    /**
     * Passing false locks the drawer closed so it cannot be opened. Passing true unlocks it again.
     */
    fun display(it: Boolean) {
        if (!it) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    fun open() { drawer.openDrawer(navigationView) }

    fun close() { drawer.closeDrawer(navigationView) }

    fun toggle() {
        if (isOpen()) close()
        else open()
    }

    fun isOpen() = drawer.isDrawerOpen(navigationView)


    /**
     * Turns the connectivity LiveData into an Observable, observed with an always-on owner, so
     * each sendFeedback call can take its first emitted value.
     */
    private val networkConnectionRx: Observable<Boolean> = Observable.fromPublisher(LiveDataReactiveStreams.toPublisher(alwaysOnOwner, NetworkConnectionLiveData(context)))

    private fun initNavigation() {
        updateDebugDrawerHeader()
        // The listener returns true to mark the tapped item as handled and selected. It returns
        // false to leave the selection unchanged.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            // Release builds only offer the feedback item
            if (BuildConfig.BUILD_TYPE == "release") {
                when (menuItem.itemId) {
                    R.id.nav_send_feedback -> {
                        drawer.closeDrawer(navigationView)
                        // The action runs 200 ms after the close request, on the looper of the
                        // thread that created the Handler. Clearing the checked state happens only
                        // then.
                        Handler().postDelayed({
                            sendFeedback("feedback@mail.example", "Android Feedback", true)
                            menuItem.isChecked = false
                        }, 200)
                    }
                }
                // In release builds every item reports handled, including ids that the switch
                // above ignores.
                true
            } else {
                var res = true
                when (menuItem.itemId) {
                    R.id.nav_debug_vstaff -> {
                        drawer.closeDrawer(navigationView)
                        Handler().postDelayed({
                            context.startActivity(Intent(context, VisitsHistoryActivity::class.java))
                            menuItem.isChecked = false
                        }, 200)
                    }
                    R.id.nav_debug_log -> {
                        drawer.closeDrawer(navigationView)
                        Handler().postDelayed({
                            context.startActivity(Intent(context, LoggingActivity::class.java))
                            menuItem.isChecked = false
                        }, 200)
                    }
                    R.id.nav_debug_queue -> {
                        drawer.closeDrawer(navigationView)
                        Handler().postDelayed({
                            context.startActivity(Intent(context, QueueActivity::class.java))
                            menuItem.isChecked = false
                        }, 200)
                    }
                    R.id.nav_send_feedback -> {
                        drawer.closeDrawer(navigationView)
                        Handler().postDelayed({
                            sendFeedback("feedback@mail.example", "Android Feedback", true)
                            menuItem.isChecked = false
                        }, 200)
                    }
                    else ->
                        res = false
                }
                res
            }
        }
    }


    private fun updateDebugDrawerHeader() {
        // Assumes the navigation view has at least one header view inflated.
        val header = navigationView.getHeaderView(0)
        HandshakeLogic.connectionStateRx
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { it ->
                    header.findViewById<TextView>(R.id.connection_status).text = it.displayString
                }
                .disposedBy(bag)

        MyMeSystemLogic.getBatteryAndChargerRx()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A null value hides all four battery and charger views. A non-null value
                    // shows them again before filling them in.
                    val batterAndCharger = it.value
                    if (batterAndCharger != null) {
                        header.findViewById<TextView>(R.id.battery_status_title).visibility = View.VISIBLE
                        header.findViewById<TextView>(R.id.battery_status).visibility = View.VISIBLE
                        header.findViewById<TextView>(R.id.charger_status_title).visibility = View.VISIBLE
                        header.findViewById<TextView>(R.id.charger_status).visibility = View.VISIBLE

                        header.findViewById<TextView>(R.id.battery_status).text = "${batterAndCharger.batteryPercent}%"
                        // Because when is used as an expression here, it must cover every level.
                        // For example, CHARGER_CONNECTED_CHARGING picks green, while
                        // MYME_ABOUT_TO_DIE picks red.
                        val color = when(batterAndCharger.level) {
                            BatteryChargerLevel.NO_CHARGER_NORMAL_BATTERY, BatteryChargerLevel.CHARGER_CONNECTED_CHARGING, BatteryChargerLevel.CHARGER_CONNECTED_FULL_BATTERY -> R.color.green
                            BatteryChargerLevel.NO_CHARGER_CRITICAL_BATTERY, BatteryChargerLevel.MYME_ABOUT_TO_DIE -> R.color.red_500
                        }
                        header.findViewById<TextView>(R.id.battery_status).setTextColor(ContextCompat.getColor(context, color))

                        header.findViewById<TextView>(R.id.charger_status).text = if (batterAndCharger.isChargerConnected) "Connected" else "Disconnected"
                    }
                    else {
                        header.findViewById<TextView>(R.id.battery_status_title).visibility = View.GONE
                        header.findViewById<TextView>(R.id.battery_status).visibility = View.GONE
                        header.findViewById<TextView>(R.id.charger_status_title).visibility = View.GONE
                        header.findViewById<TextView>(R.id.charger_status).visibility = View.GONE
                    }
                }
                .disposedBy(bag)
    }

    private fun sendFeedback(email: String, subject: String, captureScreenshot: Boolean, feedbackId: String? = null) {
        // first(false) takes only the current connectivity value, or false if the stream completes
        // empty. The dialog and intent work then runs on the main thread.
        networkConnectionRx
                .observeOn(AndroidSchedulers.mainThread())
                .first(false)
                .doOnSuccess { isConnected ->
                    if (isConnected) {
                        val utils = LoggerFileUtils(context)
                        // The zip is named with the current epoch milliseconds, so repeated
                        // feedback does not reuse a file name.
                        val fileZipLogs = utils.getZippedLogFiles(
                                "feedback_${System.currentTimeMillis()}.zip",
                                captureScreenshot,
                                drawer
                        )
                        //Upload logs to server
                        fileZipLogs?.let {
                            // The upload only runs when a zip was produced. The possibly null zip
                            // is still passed to the email intent below.
                            uploadLogsToServer(fileZipLogs)
                        }

                        val emailIntent = utils.getEmailIntentWithLogsAttached(
                                fileZipLogs,
                                email,
                                subject,
                                feedbackId
                        )

                        //Force open gmail program
                        val resInfoList = context.packageManager.queryIntentActivities(emailIntent, 0)
                        val packageNames = resInfoList.map { it.activityInfo.packageName }
                        // If a fixed mail package is among the handlers, the intent is pinned to
                        // it, so the chooser offers only that app.
                        if (packageNames.contains("com.google.android.gm")) {
                            emailIntent.`package` = "com.google.android.gm"
                        }

                        // No chooser is shown when no activity can handle the intent.
                        if (emailIntent.resolveActivity(context.packageManager) != null) {
                            context.startActivity(Intent.createChooser(emailIntent, "Open With Your Email Client App:"))
                        }
                    }
                    else {
                        Dialogs.common.showNoInternetConnectionDialog(context, lifecycle)
                    }
                }
                .subscribe()
    }

    private fun uploadLogsToServer(file: File) {
        // Progress is ignored and errors are only logged. Only a COMPLETED state records the file
        // name and a non-fatal event in crash reporting.
        AwsV8Api(context).uploadFileToServer(file, object : AwsTransferListener {
            override fun onProgressChanged(transferId: Int, bytesCurrent: Long, bytesTotal: Long) {
            }

            override fun onError(transferId: Int, e: java.lang.Exception) {
                logger.error("Couldn't upload logs to server", e)
            }

            override fun onStateChanged(transferId: Int, state: TransferState?) {
                if (state == TransferState.COMPLETED) {
                    MyMeLogger.getInstance(context).crashlytics.apply {
                        this.addCrashlyticsInfo("FeedbackLog", file.name)
                        this.addNonFatal("Logs uploaded to the server")
                    }
                }
            }
        })
    }
}
