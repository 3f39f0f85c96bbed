/*
 * Choices for handling database work on the main thread: allow, warn, or throw.
 */
package com.jalmetia.db

enum class MainThreadDbStartegy {
    ALLOW,
    ALLOW_AND_WARNING,
    THROW_EXCEPTION
}
