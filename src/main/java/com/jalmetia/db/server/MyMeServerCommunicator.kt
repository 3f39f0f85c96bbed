/*
 * Sends a sync session's outgoing changes to the server as a PUT through the Invoker and turns the
 * JSON reply into the session's incoming changes. syncManagerServerSyncPut builds the request and
 * folds Volley's success and error listeners into one (changes, error) callback. sendOutgoing maps
 * that callback onto completion: null on any failure, otherwise a copy of the session data that
 * carries the server's changes.
 */
package com.jalmetia.db.server

import com.android.volley.Response
import com.interfaces.Invoker
import com.interfaces.helpers.Pair
import com.syroza.Logging
import com.syroza.logger
import com.jalmetia.db.gson
import com.jalmetia.db.sync.ServerComunicator
import com.jalmetia.db.sync.SyncSessionChanges
import com.jalmetia.db.sync.SyncSessionData

import java.util.ArrayList
import java.util.HashMap

class MyMeServerCommunicator(private val invoker: Invoker) : ServerComunicator {
    override fun sendOutgoing(data: SyncSessionData, completion: (SyncSessionData?) -> Unit) {
        // When the invoker is not ready, no request is made and the caller learns of it only
        // through a null completion.
        if (!invoker.isReady) {
            completion(null)
            return
        }
        // Every failure, whether an error message or an empty response, ends in completion(null);
        // success hands the server's reply back as incomingChanges.
        syncManagerServerSyncPut(data.outgoingChanges) { changes, errorStr ->
            if (errorStr != null) {
                completion(null)
                return@syncManagerServerSyncPut
            }
            if (changes == null) {
                completion(null)
                return@syncManagerServerSyncPut
            }
            // didReinitialize is nullable, so null counts as not reinitialized; the outgoing data
            // is logged as sensitive before the error.
            if (changes.didReinitialize == true) {
                logger.logSensitiveData(Logging.Levels.WARNING, "DB: (${data.documentName}) - $data", null, null, true)
                logger.error("DB: (${changes.docName}) - server reinitialized!")
            }
            logger.special("DB: (${changes.docName}) - server response think our version is ${changes.version}")
            // Logged only when the edit list is non-empty, since maxOrNull() gives null otherwise.
            changes.editList.map { it.version }.maxOrNull()?.let { serverVer ->
                logger.special("DB: (${changes.docName}) - max server version from edit-list is $serverVer")
            }
            // copy keeps every other field of the session, outgoingChanges included, and replaces
            // only incomingChanges.
            completion(data.copy(incomingChanges = changes))
        }
    }

    /**
     * The callback gets a parsed reply with a null error, or null with an error message; a reply
     * that gson parses to null arrives as (null, null).
     */
    private fun syncManagerServerSyncPut(changes: SyncSessionChanges, function: (SyncSessionChanges?, String?) -> Unit) {
        logger.logSensitiveData(Logging.Levels.VERBOSE, "DB: (${changes.docName}) will send outgoing call: $changes", "DB: (${changes.docName}) will send outgoing call", null, true)
        val queryParams = ArrayList<Pair>()
        val headerParams = HashMap<String, String>()
        val formParams = HashMap<String, String>()
        val accepts = emptyArray<String>()
        val response: Response.Listener<String> = Response.Listener<String> { result ->
            logger.logSensitiveData(Logging.Levels.VERBOSE, "DB: (${changes.docName}) did get a response for sync api call: $result", "DB: (doc: ${changes.docName}) did get a response for sync api call", null, true)
            // A parse exception goes down the error path with its message, or a fixed text when it
            // has none, so the caller sees it like a network error.
            val mappedObj = try {
                gson.fromJson(result, SyncSessionChanges::class.java)
            } catch (e: Exception) {
                logger.warning("DB: (${changes.docName}) could not parse the sync response")
                function(null, e.message ?: "unparsable sync response")
                return@Listener
            }
            function(mappedObj, null)
        }
        val error: Response.ErrorListener = Response.ErrorListener { error ->
            logger.warning("DB: (${changes.docName}) did get an error as a sync response")
            function(null, error.message)
        }
        // The request body is the changes object itself, sent as application/json with empty
        // query, header and form parameters.
        invoker.invokeAPI("https://localhost/api/v1", "/SyncManager/serverSync", "PUT", queryParams, changes, headerParams, formParams, "application/json", accepts, response, error)
    }
}
