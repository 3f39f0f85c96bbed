/*
 * Shows a small login form for an external tag source and hands the typed user name and password
 * back to the caller as an activity result built by ExternalViewModel. createIntent writes the
 * literal key "source_type", which equals ExternalTagActivity.SOURCE_TYPE as read in onCreate.
 */
package com.jalmetia.myme.v6.activities.external

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R

class ExternalLoginDialogActivity : JalmetiaActivity() {
    companion object {
        fun createIntent(type: ExternalTagSource, context: Context): Intent {
            return Intent(context, ExternalLoginDialogActivity::class.java).apply {
                putExtra("source_type", type.name)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_dialog)

        val sourceTypeRaw = intent.getStringExtra(ExternalTagActivity.SOURCE_TYPE)
            ?: throw RuntimeException("can't open ExternalLoginDialogActivity without a SOURCE TYPE")

        title = "Log in to " + ExternalTagSource.valueOf(sourceTypeRaw).tagName
        findViewById<Button>(R.id.login_btn)
            .setOnClickListener {
                val userName = findViewById<EditText>(R.id.et_username).text.toString()
                val password = findViewById<EditText>(R.id.et_password).text.toString()

                closeDialogAndReturnResult(userName, password)
            }
    }

    /**
     * Leaving by back press skips this step, so the caller gets Android's default RESULT_CANCELED
     * and no data.
     */
    private fun closeDialogAndReturnResult(userName: String, password: String) {
        val resultIntent = ExternalViewModel.buildLoginResultIntent(userName, password)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
