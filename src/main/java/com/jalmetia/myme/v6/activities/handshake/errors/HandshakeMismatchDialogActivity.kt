/*
 * Shows a dialog-style screen for an ApiMismatch passed in through createIntent, saying which side
 * needs an upgrade. onCreate reads the mismatch back from the intent extra and fills in the texts,
 * showing the version details only in debug mode. When mymeCanUpdate is true, an upgrade button
 * starts SWUSyncActivity for a result, and onActivityResult calls app.reset(true) once that
 * returns RESULT_OK. Back presses and touches outside the dialog do not close it.
 */
package com.jalmetia.myme.v6.activities.handshake.errors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.interfaces.extensions.isDebugMode
import com.zaldevio.ApiMismatch
import com.zaldevio.ApiMismatchType
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.app
import com.jalmetia.myme.swu.SWUSyncActivity
import java.io.Serializable

class HandshakeMismatchDialogActivity : JalmetiaActivity(), Serializable {

    companion object {

        private const val apiMismatchKey = "api_mismatch"

        /**
         * The mismatch travels as a Serializable extra under apiMismatchKey, and onCreate reads it
         * back with the same key.
         */
        fun createIntent(context: Context, apiMismatch : ApiMismatch) : Intent {
            val intent = Intent(context, HandshakeMismatchDialogActivity::class.java)
            intent.putExtra(apiMismatchKey, apiMismatch)
            return intent
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_handshake_mismatch_dialog)
        setFinishOnTouchOutside(false)
        val intent = this.intent
        val mismatchSerializableExtra: Serializable? = intent?.getSerializableExtra(apiMismatchKey)
        // A missing extra, or one of another type, crashes the screen here, since there is nothing
        // to show without it.
        val apiMismatch: ApiMismatch = mismatchSerializableExtra as? ApiMismatch
            ?: throw java.lang.RuntimeException("activity mismacth must have mismatch info.")

        // For mismatch types other than the two handled ones this sets null, which leaves the text
        // empty.
        findViewById<TextView>(R.id.error_text).text = getErrorDescription(apiMismatch)
        findViewById<TextView>(R.id.error_description).text = "MyMe version: ".plus(apiMismatch.armVersion).plus(".\nMobile version: ").plus(apiMismatch.phoneVersion).plus(".")
        findViewById<TextView>(R.id.error_description).visibility = if (isDebugMode()) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btn_upgrade_myme).visibility = if (!apiMismatch.mymeCanUpdate) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.btn_upgrade_myme).setOnClickListener {
            // Request code 3 must match the check in onActivityResult.
            startActivityForResult(Intent(this, SWUSyncActivity::class.java), 3)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                app.reset(true)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun getErrorDescription(apiMismatch: ApiMismatch): String? {
        return when (apiMismatch.mismatchType) {
            ApiMismatchType.armNeedsUpgrade -> "Your MyMe needs upgrade."
            ApiMismatchType.phoneNeedsUpgrade -> "Your mobile app needs upgrade."
            else -> null
        }

    }

    override fun onBackPressed() {
        // do nothing.
    }

}
