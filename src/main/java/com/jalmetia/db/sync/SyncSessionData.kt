/*
 * One sync exchange for a client's document; incoming changes may be absent.
 */
package com.jalmetia.db.sync

data class SyncSessionData(val clientId: String, val documentName: String,
                           val outgoingChanges: SyncSessionChanges, val incomingChanges: SyncSessionChanges? = null)
