/*
 * Sends outgoing sync data to the server; the callback receives the reply, where null ends the
 * sync without error.
 */
package com.jalmetia.db.sync

interface ServerComunicator {
    fun sendOutgoing(data: SyncSessionData, callback: (SyncSessionData?) -> Unit)
}
