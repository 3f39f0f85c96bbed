/*
 * Defines the "restore_data" containers document at version "39", which holds one "backups"
 * container of MyMeBackupRecord entries keyed by string.
 */
package com.jalmetia.logic_myme.db.backupRestore

import com.google.gson.reflect.TypeToken
import com.jalmetia.db.Container
import com.jalmetia.db.sync.containerBasedDoc.ContainersDocument
import com.jalmetia.syncDocs.backupRestore.MyMeBackupRecord

class BackupRestoreDocument : ContainersDocument("restore_data", "39"){

    /**
     * Each record is copied with deepCopy(), and the Gson map type lets the container deserialize
     * its contents.
     */
    val records = Container(
            "backups",
            MyMeBackupRecord::class.java,
            { it.deepCopy() },
            object: TypeToken<Map<String, MyMeBackupRecord>>(){}.type)

    override fun containers(): List<Container<*>> = listOf(records)
}
