/*
 * Shows a notification badge on a preference by setting its widget layout.
 */
package com.jalmetia.myme.v6.activities.settings

import androidx.preference.Preference

import com.jalmetia.myme.R

fun Preference.setBadge() {
    setWidgetLayoutResource(R.layout.view_notification_badge)
}
