/*
 * Reads and updates backup records in the shared db store, and wraps each raw row with wrap() so
 * callers see BackupRecordInterface. The query methods return Observables of wrapped results and
 * hide rows whose action is "delete_snapshot". Deletion only sets that action inside one database
 * session and then commits it. refresh asks the database to sync the backup document, and the
 * daily-backup switch is sent to the API as a config value.
 */
package com.jalmetia.logic_myme.repository.segments.backup

import com.android.volley.Response
import com.interfaces.generic.Optional
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.ControlLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.backup.BackupRecordInterface
import com.jalmetia.logic_myme.repository.models.backup.MyMeBackupRecordWrapper
import com.jalmetia.logic_myme.repository.models.backup.wrap
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.subjects.MaybeSubject

class RepositoryBackup {
    companion object

    // Returns every record that isn't marked for deletion
    fun getAllAvailableRecords(): Observable<out List<BackupRecordInterface>> {
        return db.backup.records.query
                .apply { where({ it.action }, { not.isEqualTo("delete_snapshot") }) }
                .returnAsObservableOfList
                .map { it.map { it.wrap() } }
                .doOnNext { logger.verbose("sending list with size ${it.size}") }
    }

    /**
     * Uses the same deletion filter as above, limits it to one session and sorts by createdAt
     * descending, so the newest record comes first.
     */
    fun activeRecordsForSessionRx(sessionId: String): Observable<out List<BackupRecordInterface>> {
        return db.backup.records.query
                .apply {
                    where({ it.action }, { not.isEqualTo("delete_snapshot") })
                    where({ it.sessionId }, { isEqualTo(sessionId) })
                    sortDescendingByKey({ it.createdAt })
                }
                .returnAsObservableOfList
                .map { it.map { it.wrap() } }
    }

    fun getAsObservable(recordId: String): Observable<out Optional<out BackupRecordInterface>> {
        return db.backup.records.getAsObservable(recordId)
                .map { Optional(it.value?.wrap()) }
                .map { 
                    // A record in the DELETING state is reported as an empty Optional, so
                    // subscribers treat it like a missing id.
                    if (it.value?.state == BackupRecordInterface.State.DELETING) {
                        Optional<MyMeBackupRecordWrapper>(null)
                    } else {
                        it
                    }
                }
    }

    // Marks every record of the session for deletion
    fun deleteAllFromSession(sessionId: String, completion: () -> Unit = {}) {
        val session = JalmetiaDatabase.session()

        // Each matching record is only changed on the session here, and nothing is written until
        // commit below.
        db.backup.records.query
                .apply { where({ it.sessionId }, { isEqualTo(sessionId) }) }
                .returnAsList
                .onEach { session.update(db.backup.records, it.id) { 
                    it.action = "delete_snapshot"
                } }

        // Completion is passed to commit instead of being called here, so it is tied to writing
        // the queued updates.
        session.commit {
            completion()
        }
    }

    fun getActiveRecord(): Observable<Optional<out BackupRecordInterface>> {
        return db.backup.records.query
                .apply { whereBool({ it.wrap().isActive }, true) }
                .returnAsObservableOfList
                .map { Optional(it.firstOrNull()?.wrap()) }
    }

    fun refresh(): JalmetiaDatabase {
        // apply returns the database object itself, so the caller gets it back once sync has been
        // called.
        return JalmetiaDatabase.apply {
            sync(db.backup.docName)
        }
    }

    fun setShouldEnableDailyBackups(enabled: Boolean): Maybe<Unit> {
        val res: MaybeSubject<Unit> = MaybeSubject.create()


        ControlLogic.getInstance().api.configSetValuePut(
                "kBackupUserData",
                if (enabled) "true" else "false",
                Response.Listener {
                    // A request failure completes the Maybe empty instead of signalling an error,
                    // so callers can tell success only by receiving Unit.
                    res.onSuccess(Unit)
                },
                Response.ErrorListener {
                    res.onComplete()
                })

        return res
    }
}
