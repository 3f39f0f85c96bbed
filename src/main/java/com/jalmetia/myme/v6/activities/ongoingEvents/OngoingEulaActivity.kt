/*
 * Shows a EULA page in a WebView and sends the user's acceptance to the server before closing. The
 * ARMEula arrives as a serializable extra put there by createIntent. An empty URL closes the
 * screen at once. Accept swaps its button for a spinner until the request answers. On success the
 * screen finishes. On failure the button comes back and an error dialog is shown. Decline only
 * shows a dialog and does not close the screen.
 */
package com.jalmetia.myme.v6.activities.ongoingEvents

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import com.android.volley.Response
import com.syroza.logger
import com.zaldevio.NWManager
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.CommonDialogs
import com.jalmetia.myme.customViews.Dialogs
import com.rest_registration.model.ARMEula

import kotlinx.android.synthetic.main.activity_ongoing_eula.*

class OngoingEulaActivity : JalmetiaActivity() {
    private lateinit var eula: ARMEula

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ongoing_eula)

        // This cast expects an ARMEula under the key, so the activity must be started with the
        // intent from createIntent.
        eula = intent.getSerializableExtra(BUNDLE_KEY_EULA_URL) as ARMEula

        if (eula.urlString.isNotEmpty()) {
            initWebView()
            initAcceptButton()
            initDeclineButton()
            initWebProgressView()
        } else {
            finish()
        }
    }

    private fun initWebView() {
        webview.isHorizontalScrollBarEnabled = false
        webview.settings.setSupportZoom(true)
        webview.loadUrl(eula.urlString)
    }

    private fun initAcceptButton() {
        accept_button.setOnClickListener {
            // Hiding the button while the request is pending stops a second tap from sending
            // another request.
            accept_button.visibility = View.GONE
            progress_bar_accept.visibility = View.VISIBLE
            NWManager
                    .api
                    .userAcceptedEulaPost(
                            eula.version,
                            Response.Listener<String> {
                                logger.verbose("Eula accepted")
                                finish()
                            },
                            Response.ErrorListener {
                                logger.warning("Couldn't mark eula as accepted", it)
                                // The views are restored on the UI thread, so the user can tap
                                // accept again after the error dialog.
                                runOnUiThread{
                                    progress_bar_accept.visibility = View.GONE
                                    accept_button.visibility = View.VISIBLE
                                    CommonDialogs.showSomethingUnexpectedHappenedDialog(this, lifecycle)
                                }
                            })
        }
    }

    private fun initWebProgressView() {
        // The spinner is shown before loading starts. The client below hides it in onPageFinished,
        // and later page loads only hide it again.
        progress_bar_webview.visibility = View.VISIBLE
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                runOnUiThread {
                    progress_bar_webview.visibility = View.GONE
                }
            }
        }
    }

    private fun initDeclineButton() {
        decline.setOnClickListener {
            Dialogs.showNeutralDialog(this, lifecycle, getString(R.string.sorry), getString(R.string.decline_eula_dialog_message))
        }
    }

    companion object {
        /**
         * The key name mentions a URL, but the whole ARMEula object is stored under it.
         */
        private const val BUNDLE_KEY_EULA_URL = "eula url"

        fun createIntent(eula: ARMEula, context: Context) : Intent {
            val intent = Intent(context, OngoingEulaActivity::class.java)
            intent.putExtra(BUNDLE_KEY_EULA_URL, eula)
            return intent
        }
    }

}
