/*
 * Maps the three readiness checks to one button state, taking the first failing check in
 * handshake, charger, wifi order.
 */
package com.jalmetia.myme.v6.activities.settings

fun getState(data: BackupRestoreButtonData): BackupRestoreButtonState =
    if (data.handshakeOk != null && data.chargerOk != null && data.wifiOk != null) {
        when {
            // priority is by importance
            data.handshakeOk == false -> BackupRestoreButtonState.NEEDS_HANDSHAKE
            data.chargerOk == false -> BackupRestoreButtonState.NEEDS_CHARGER
            data.wifiOk == false -> BackupRestoreButtonState.NEEDS_WIFI
            data.handshakeOk == true && data.chargerOk == true && data.wifiOk == true -> BackupRestoreButtonState.OK
            else -> BackupRestoreButtonState.LOADING
        }
    } else {
        BackupRestoreButtonState.LOADING
    }
