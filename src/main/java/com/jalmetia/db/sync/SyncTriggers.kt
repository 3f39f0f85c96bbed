/*
 * Switches for which events start a sync, all enabled by default.
 */
package com.jalmetia.db.sync

data class SyncTriggers(val sessionCommitFinished: Boolean = true, val recurringtimerFires: Boolean = true,
                        val invokerReadyToSendApiCalls: Boolean = true, val armRequestsToSync: Boolean = true)
