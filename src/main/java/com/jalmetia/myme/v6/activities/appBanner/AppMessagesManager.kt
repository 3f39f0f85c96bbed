/*
 * Turns the connection and sync state streams into app banners. Each call of init subscribes to
 * both streams, so calling it twice would show every banner twice. The syncBannerId field carries
 * the sync banner's id from the step that creates it to the steps that update and hide it.
 */
package com.jalmetia.myme.v6.activities.appBanner

import android.os.Handler
import android.os.Looper
import com.jalmetia.app_banner.AppBanner
import com.jalmetia.app_banner.AppBannerData
import com.jalmetia.logic_common.BleLogic
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.helper.neverDispose
import io.reactivex.schedulers.Schedulers

object AppMessagesManager {
    // ------ App Banner stuff
    var syncBannerId: Int? = null

    fun init() {
        // skipWhile drops the false values that come before the first connection, so no
        // disconnected banner appears at start-up.
        HandshakeLogic.isConnectedRx().skipWhile { !it }.subscribe {
            if (it) {
                AppBanner.display(AppBannerData.MessageData("MyMe is connected!", AppBannerData.ColorLevel.INFO))
            } else {
                AppBanner.display(AppBannerData.MessageData("MyMe is disconnected!", AppBannerData.ColorLevel.WARNING))
            }
        }.neverDispose()

        BleLogic.getApiRequestsRx().syncState.observeOn(Schedulers.single()).subscribe {
            val progress = it.value?.progress
            // Progress 0 opens the banner and keeps its id, and values from 1 to 100 only update
            // its text. A null value hides the banner 300 ms later on the main thread and only
            // then clears the id.
            if (progress == 0) {
                syncBannerId = AppBanner.display(AppBannerData.MessageData("Syncing with MyMe...", AppBannerData.ColorLevel.INFO, true))
            } else if (progress in 1..100) {
                syncBannerId?.let { AppBanner.setText(it, "Syncing with MyMe - $progress% done") }
            } else if (progress == null) {
                // Sync finished: hide the banner shortly afterwards.
                syncBannerId?.let {
                    Handler(Looper.getMainLooper()).postDelayed({
                        AppBanner.hide(it)
                        syncBannerId = null
                    }, 300)
                }
            }
        }.neverDispose()

    }
}
