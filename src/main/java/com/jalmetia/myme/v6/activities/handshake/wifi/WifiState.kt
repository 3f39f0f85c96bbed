/*
 * The two screens of the wifi step, in the order they are shown.
 */
package com.jalmetia.myme.v6.activities.handshake.wifi

enum class WifiState {
    WIFI_DESCRIPTION, WIFI_SETUP
}
