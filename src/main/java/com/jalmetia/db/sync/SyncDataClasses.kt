/*
 * Tells whether either side of a sync session reinitialized.
 */
package com.jalmetia.db.sync

inline val SyncSessionData.someoneReinitialized
    get() = outgoingChanges.didReinitialize || incomingChanges?.didReinitialize == true
