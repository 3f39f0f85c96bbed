/*
 * Keeps the latest timestamp per action. A timestamp passes only if it is not older than the
 * stored one; a null action passes and a null timestamp fails. Both methods lock the instance.
 */
package com.jalmetia.ble.multiProcess

class ActionByTimestampValidator {

    private val timestampByAction = mutableMapOf<String, Long>()

    @Synchronized fun isValidTimeStampForAction(action: String?, timestamp: Long?): Boolean { return when {
        action == null -> true
        timestamp == null -> false
        timestampByAction[action] == null -> true
        // Example: stored 100, incoming 99 gives false, and 100 gives true.
        timestamp < timestampByAction[action] ?: return true -> false
        else -> true
    } }

    @Synchronized fun updateTimeStampForAction(action: String?, timestamp: Long?) {
        if (action != null && timestamp != null) {
            timestampByAction[action] = timestamp
        }
    }
}
