/*
 * Severity levels for notifications; MyMeNotification defaults to info.
 */
package com.jalmetia.syncDocs.console

enum class LevelEnum {
    info,
    warning,
    error,
}
