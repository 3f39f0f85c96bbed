package com.jalmetia.logic_myme.repository.models.extensions.console

/**
 * dbName is the key used in a notification's metadata map.
 */
enum class MyMeNotificationMetaDataKeys(val dbName: String) {
    /**
     * Value is json string of [MyMeTextRecord]
     *
     */
    TEXT_RECORDS("text_record")
}
