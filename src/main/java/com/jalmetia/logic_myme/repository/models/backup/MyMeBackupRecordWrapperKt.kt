/*
 * Lets a MyMeBackupRecord be wrapped by calling wrap() on the record.
 */
@file:JvmName("MyMeBackupRecordWrapperKt")

package com.jalmetia.logic_myme.repository.models.backup

import com.jalmetia.syncDocs.backupRestore.MyMeBackupRecord

fun MyMeBackupRecord.wrap(): MyMeBackupRecordWrapper {
    return MyMeBackupRecordWrapper(this)
}
