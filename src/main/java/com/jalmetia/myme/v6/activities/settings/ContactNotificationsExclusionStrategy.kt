/*
 * Holds two optional counts, times seen globally and today, with companion defaults of 10 and 2.
 * Nothing here fills null fields with them.
 */
package com.jalmetia.myme.v6.activities.settings

data class ContactNotificationsExclusionStrategy(
        val timesSeenGlobally: Int? = null,
        val timesSeenToday: Int? = null
) {
    companion object {
        const val DEFAULT_TIMES_GLOBALLY = 10
        const val DEFAULT_TIMES_TODAY = 2
    }
}
