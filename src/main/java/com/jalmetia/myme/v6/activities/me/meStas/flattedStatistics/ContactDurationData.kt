/*
 * Holds one contact's face-to-face duration, with the image and name shown in its list row.
 */
package com.jalmetia.myme.v6.activities.me.meStas.flattedStatistics

data class ContactDurationData(val personId: String, val image: String, val name: String, val duration: Long)
