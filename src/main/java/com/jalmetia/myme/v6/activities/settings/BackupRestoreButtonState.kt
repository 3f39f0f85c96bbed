/*
 * Defines the button states, each with an enabled flag and a summary text. It also builds an
 * Observable that feeds handshake, charger and wifi streams into one BackupRestoreButtonData and
 * maps it through getState. Each switchMap drops the previous inner subscription when its upstream
 * emits, so a new handshake value restarts the charger and wifi lookups.
 */
package com.jalmetia.myme.v6.activities.settings

import com.syroza.getLogger
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_common.wifi.WifiLogic
import com.jalmetia.logic_myme.MyMeSystemLogic
import com.zennotor.model.ARMWifiState

import io.reactivex.Observable

enum class BackupRestoreButtonState(val isEnabled: Boolean, val summary: String?) {
    LOADING(isEnabled = false, summary = "Checking..."),
    NEEDS_HANDSHAKE(isEnabled = false, summary = "Connect With your MyMe to enable"),
    NEEDS_CHARGER(isEnabled = false, summary = "Connect your MyMe to charger to enable"),
    NEEDS_WIFI(isEnabled = false, summary = "Connect your MyMe to wifi to enable"),
    GENERAL_ERROR(isEnabled = false, summary = "An error has occurred, try again later"),
    OK(isEnabled = true, summary = null);

    companion object {
        @JvmStatic
        fun calculateState(): Observable<BackupRestoreButtonState> {
            val emptyData = BackupRestoreButtonData()
            return HandshakeLogic.isConnectedRx()
                .map { isConnected ->
                    emptyData.copy(handshakeOk = isConnected)
                }
                .switchMap { data ->
                    MyMeSystemLogic.getBatteryAndChargerRx().map { it.value != null && it.value!!.isChargerConnected }.map {
                        data.copy(chargerOk = it)
                    }
                }
                .switchMap { data ->
                    // wifi is only checked while the charger is connected
                    if (data.chargerOk == true) {
                        WifiLogic.getInstance().rx().wifiState.map { it.state == ARMWifiState.StateEnum.connected }.map {
                            data.copy(wifiOk = it)
                        }
                    } else {
                        // Without a charger, wifi is set false, but getState returns NEEDS_CHARGER
                        // first, so this value never shows.
                        Observable.just(data.copy(wifiOk = false))
                    }
                }
                .startWith(emptyData)
                .map { data ->
                    getState(data)
                }
                .onErrorReturn {
                    getLogger().warning("error in BackupRestoreButtonState rx", it)
                    GENERAL_ERROR
                }
        }
    }
}
