/*
 * Activity that finishes in onCreate, so launching it shows nothing and just closes.
 */
package com.jalmetia.myme.services.mymeConnectionService

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class ExitAppActivity : AppCompatActivity() {
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
