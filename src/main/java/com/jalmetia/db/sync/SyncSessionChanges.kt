/*
 * Gson-mapped batch of diff-sync edits that one side sends in a sync session. It carries the edits
 * with a version, a reinitialization flag and the client and document it belongs to.
 */
package com.jalmetia.db.sync

import com.google.gson.annotations.SerializedName

data class SyncSessionChanges(@SerializedName("edits") val editList : List<DiffSyncEdit>,
                              @SerializedName("version") val version: Int,
                              @SerializedName("did_reinitialized") val didReinitialize: Boolean,
                              @SerializedName("client_id") val clientId: String,
                              @SerializedName("document_name") val docName: String)
