/*
 * Runs a one-time default-groups setup for each device serial id and remembers which serial ids
 * have had it in shared preferences. A GlobalScope coroutine bridges Rx streams and callbacks into
 * suspending steps with suspendCoroutine, then runs them strictly in sequence: get the serial id,
 * wait for the database, wait for a connection, wait for the first faces sync, create default
 * tags, then migrate existing groups. Clearing the preference makes every serial id eligible
 * again.
 */
package com.jalmetia.logic_myme.db

import android.content.Context
import androidx.preference.PreferenceManager
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.migrations.Migrations
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryGroups
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import io.reactivex.functions.Action
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DBActions {

    @JvmStatic
    var keyDefaultGroups = "myme.default_groups.serial_ids_already_did_create"
        private set

    // Creates the default groups once per serial id, after the DB is ready, the device is connected
    // and the first faces sync has finished.
    @JvmStatic
    fun initDefaultValuesIfNeeded(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The set is copied into a mutable set because the one returned by getStringSet should not
        // be changed in place; it is read once, before the coroutine starts.
        val serialIdsAlreadyGotDefault = (prefs.getStringSet(keyDefaultGroups, mutableSetOf()) ?: mutableSetOf()).toMutableSet()

        GlobalScope.launch {
            // The coroutine resumes with the first serial id emitted.
            val serial = async {
                suspendCoroutine<String> { cont ->
                    MyMeSerialIdManager.getSerialId().subscribe { serialId ->
                        cont.resume(serialId)
                    }
                }
            }.await()

            // A serial id already in the stored set skips every later step.
            if (serialIdsAlreadyGotDefault.contains(serial))
                return@launch

            withContext(Dispatchers.Default) {
                suspendCoroutine<Unit> { cont ->
                    JalmetiaDatabase.isReadyRx().subscribe (Action {
                        cont.resume(Unit)
                    })
                }
            }

            // The filter and take(1) ignore false emissions and finish on the first true one.
            withContext(Dispatchers.Default) {
                suspendCoroutine<Unit> { cont ->
                    HandshakeLogic.isConnectedRx()
                            .filter { it }
                            .take(1)
                            .subscribe {
                                cont.resume(Unit)
                            }
                }
            }

            withContext(Dispatchers.Default) {
                suspendCoroutine<Unit> { cont ->
                    db.faces.finishedFirstSync.filter { it }.take(1).subscribe{
                        cont.resume(Unit)
                    }
                }
            }

            // Default tags are created before existing groups are migrated into the default
            // groups.
            withContext(Dispatchers.Default) {
                suspendCoroutine<Unit> { cont ->
                    repo.groups.createDefaultTags {
                        cont.resume(Unit)
                    }
                }
            }

            withContext(Dispatchers.Default) {
                suspendCoroutine<Unit> { cont ->
                    Migrations.migrateExistingGroupsToDefaultGroups(RepositoryGroups.DefaultGroup.values()) {
                        cont.resume(Unit)
                    }
                }
            }

            // The serial id is stored only after all steps finish, so an interrupted run repeats
            // on the next call.
            serialIdsAlreadyGotDefault.add(serial)
            prefs.edit().putStringSet(keyDefaultGroups, serialIdsAlreadyGotDefault).apply()
        }

    }

    @JvmStatic
    fun clearSerialIdFromPreferences(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // This removes the whole set, not a single serial id.
        prefs.edit().remove(keyDefaultGroups).apply()
    }

}
