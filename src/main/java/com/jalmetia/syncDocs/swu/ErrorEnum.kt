/*
 * Error codes a software upgrade sync can report, serialized by constant name.
 */
package com.jalmetia.syncDocs.swu

enum class ErrorEnum {
    internet_connection_timeout,
    no_internet,
    arm_failure
}
