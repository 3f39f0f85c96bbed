/*
 * Describes one notification button: the id routed back on tap, its label and its drawable.
 */
package com.jalmetia.lib_notifications

import androidx.annotation.DrawableRes

data class NotificationActionData(
    val id: String,
    val title: String,
    @DrawableRes val icon: Int
)
