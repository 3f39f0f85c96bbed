/*
 * Pairs an Android Intent with an optional request code that defaults to null.
 */
package com.jalmetia.logic_myme.db.dataClasses

import android.content.Intent

data class IntentData(
    val intent: Intent,
    val requestCode: Int? = null
)
