/*
 * Enumerates four left-side behaviors: drawer, back, cancel or none.
 */
package com.jalmetia.myme.v6.activities.master

enum class LeftBehaviorType {
    DRAWER,
    BACK,
    CANCEL,
    NONE
}
