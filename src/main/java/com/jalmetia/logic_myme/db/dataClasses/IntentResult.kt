/*
 * Carries an activity result's request code, result code and returned Intent, which may be null.
 */
package com.jalmetia.logic_myme.db.dataClasses

import android.content.Intent

data class IntentResult(
    val requestCode: Int,
    val resultCode: Int,
    val data: Intent?
)
