/*
 * Fixed status-text and action-button pairs, one for each upgrade state, used by the action
 * stream's mapping. Data-class equality lets that mapping recognise the wifi pair by value.
 */
@file:JvmName("SWUSyncViewModelKt")

package com.jalmetia.myme.swu

val actionVersionAvailable =
        SWUSyncViewModel.ActionWithString(null, SWUSyncViewModel.Action.REQUEST_DOWNLOAD)

val actionBackingUp =
        SWUSyncViewModel.ActionWithString("Backing up...", null)

val actionDownloading =
        SWUSyncViewModel.ActionWithString("Downloading...", null)

val actionDownloaded =
        SWUSyncViewModel.ActionWithString(null, SWUSyncViewModel.Action.REQUEST_INSTALL)

val actionWaitingWifi =
        SWUSyncViewModel.ActionWithString("Connect MyMe to wifi...", SWUSyncViewModel.Action.REQUEST_WIFI)

/**
 * Also shown in place of the wifi pair when the charger state is not true.
 */
val actionWaitingCharger =
        SWUSyncViewModel.ActionWithString( "Connect MyMe to charger...", null)

val actionInstalling =
        SWUSyncViewModel.ActionWithString("Installing...", null)
