/*
 * Shows a foreground progress notification while a sync runs. onHandleIntent starts the service in
 * the foreground with an indeterminate bar, then subscribes to the sync state stream. Each state
 * with a value updates the same notification's progress, and the first state without one calls
 * stopActions, which clears isSyncing, disposes the subscription, removes the notification and
 * stops the service. Meanwhile the worker thread spins on isSyncing, so the handler returns only
 * after that first empty state.
 */
package com.jalmetia.myme.services

import android.app.IntentService
import android.app.Notification
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.syroza.logger
import com.jalmetia.lib_notifications.PushNotificationsManagerLib
import com.jalmetia.logic_common.BleLogic
import com.jalmetia.myme.R

import io.reactivex.disposables.CompositeDisposable

class SyncingDbService : IntentService("SyncingDbService") {

    private val bag: CompositeDisposable = CompositeDisposable()
    @Volatile
    private var isSyncing = false
    private val channelId = PushNotificationsManagerLib.getForegroundServicesNotificationChannelId()
    /**
     * Lazy so the Context calls run once the service is attached; the one builder is shared, so
     * each build keeps the last setProgress.
     */
    private val builder: NotificationCompat.Builder by lazy {
        NotificationCompat.Builder(this, channelId)
            .setChannelId(channelId)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setColorized(true)
            .setColor(ContextCompat.getColor(this, R.color.blue_200))
            .setWhen(System.currentTimeMillis())
            .setUsesChronometer(true)
            .setContentText("Syncing with MyMe...")
            .setSmallIcon(R.drawable.ic_sync_black_24dp)
    }

    override fun onHandleIntent(intent: Intent?) {
        logger.verbose("will start showing UI for sync")

        val notificationId = PushNotificationsManagerLib.newNotificationIdForForegroundService()
        startForeground(notificationId, buildFirstNotification())

        val notificationManager = NotificationManagerCompat.from(applicationContext)

        isSyncing = true
        bag.add(
            BleLogic.getApiRequestsRx().syncState.doOnNext {
                // A state with a value maps straight onto the bar, e.g. progress 40 shows 40 of
                // 100.
                it.value?.let { syncState ->
                    notificationManager.notify(notificationId, buildStateNotification(syncState.progress))
                }
            }
                .filter { it.value == null }
                .doOnNext { stopActions(notificationId) }
                .subscribe()
        )

        // Keep the worker thread busy until stopActions ends the sync
        while (isSyncing) {}
    }

    private fun stopActions(notificationId: Int) {
        isSyncing = false
        logger.verbose("will end showing UI for sync")
        if (!bag.isDisposed) {
            bag.dispose()
        }
        // False keeps the notification posted, so the cancel below removes it.
        stopForeground(false)
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.cancel(notificationId)
        stopSelf()
    }

    private fun buildFirstNotification(): Notification {
        return builder
            .setProgress(100, 0, true)
            .build()
    }

    private fun buildStateNotification(progress: Int): Notification {
        return builder
            .setProgress(100, progress, false)
            .build()
    }
}
