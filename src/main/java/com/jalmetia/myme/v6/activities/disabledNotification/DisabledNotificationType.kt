/*
 * Selects the screen mode and is Serializable so it can travel as an Intent extra, with Auto
 * carrying optional meeting limits.
 */
package com.jalmetia.myme.v6.activities.disabledNotification

import java.io.Serializable

sealed class DisabledNotificationType : Serializable {
    data class Auto(
        val maxMeetingsInGlobal: Int?,
        val maxMeetingsInDay: Int?
    ) : DisabledNotificationType()


    object Manual : DisabledNotificationType()
}
