/*
 * Holds an Intent together with an integer request code.
 */
package com.jalmetia.myme.v6.activities.external

import android.content.Intent

data class NewActivityRequest(val intent: Intent, val requestCode: Int)
