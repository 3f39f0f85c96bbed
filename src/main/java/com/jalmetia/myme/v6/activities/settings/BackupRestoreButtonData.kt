/*
 * Holds the three readiness checks, where null means a check has not reported yet.
 */
package com.jalmetia.myme.v6.activities.settings

data class BackupRestoreButtonData(
    val handshakeOk: Boolean? = null,
    val chargerOk: Boolean? = null,
    val wifiOk: Boolean? = null
)
