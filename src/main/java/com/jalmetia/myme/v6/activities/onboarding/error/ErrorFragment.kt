/*
 * Shows the onboarding error screen and sends a support report: the main button goes through the
 * presenter, which shows a progress bar and calls openEmailIntentWithLogs. That method zips the
 * logs in a coroutine, uploads the zip through AwsV8Api and opens an email with it attached once
 * the upload first reports progress. onPause and the upload's fallback block restore the main
 * button.
 */
package com.jalmetia.myme.v6.activities.onboarding.error

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.syroza.logger
import com.jalmetia.awslogsuploader.AwsTransferListener
import com.jalmetia.myme.R
import com.jalmetia.myme.cloudManager.AwsV8Api
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener
import com.jalmetia.myme.mymeLogger.LoggerFileUtils
import com.jalmetia.myme.mymeLogger.MyMeLogger
import com.jalmetia.myme.v6.activities.ongoingEvents.ErrorActivity

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ErrorFragment : Fragment() {
    private lateinit var presenter: ErrorPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_error_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the host is ErrorActivity the back button is hidden, so backButtonClicked is
        // reachable only from other hosts.
        if (activity is ErrorActivity) {
            val backButton = requireView().findViewById(R.id.back_button) as TextView
            backButton.visibility = View.GONE
        }

        presenter = ErrorPresenter(this)
        initMainButtonClickListener()
        initBackButtonClickListener()
    }

    override fun onPause() {
        super.onPause()
        // Restores the send button whenever the screen is left, for example when the email app
        // opens, so the progress bar is gone when the user returns.
        setReportProgressInvisible()
    }

    private fun initMainButtonClickListener() {
        val button = requireView().findViewById(R.id.main_button) as Button
        button.setOnFirstClickListener({ presenter.contactSupport() }, lifecycle)
    }

    private fun initBackButtonClickListener() {
        requireView().findViewById<TextView>(R.id.back_button).setOnClickListener { presenter.backButtonClicked() }
    }

    fun openEmailIntentWithLogs() {
        val context = requireContext()
        // Zipping runs in a GlobalScope coroutine, which is not cancelled with the fragment; the
        // current time in milliseconds in the name keeps each zip distinct.
        GlobalScope.launch {
            val file = LoggerFileUtils(context).getZippedLogFiles("feedback_" + System.currentTimeMillis() + ".zip", false)
            // Stops if the fragment was detached while zipping, since the calls below need an
            // attached fragment and requireContext throws otherwise.
            if (!isAdded) return@launch
            // With a zip, the email waits for the upload to start; without one, an email intent is
            // built straight from the null file.
            if (file != null) {
                uploadLogs(file)
            } else {
                val intent = LoggerFileUtils(context).getEmailIntentWithLogsAttached(file, "feedback@vendor.example", "Android Feedback")
                startActivity(intent)
            }
        }
    }

    private fun uploadLogs(file: File) {
        var emailIntent: Intent? = null
        AwsV8Api(requireContext()).uploadFileToServer(file, object : AwsTransferListener {
            override fun onStateChanged(id: Int, state: TransferState?) {
                // On completion the zip's name is added as FeedbackLog info and a non-fatal event
                // is logged.
                if (state == TransferState.COMPLETED) {
                    val crashlytics = MyMeLogger.getInstance(requireContext()).crashlytics
                    crashlytics.addCrashlyticsInfo("FeedbackLog", file.name)
                    crashlytics.addNonFatal("Logs uploaded to the server")
                } else if (state == TransferState.IN_PROGRESS) {
                    // Open the email only once, when the upload first reports progress
                    if (emailIntent == null) {
                        val intent = LoggerFileUtils(requireContext()).getEmailIntentWithLogsAttached(file, "feedback@vendor.example", "Android Feedback")
                        emailIntent = intent
                        startActivity(intent)
                    }
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}
            override fun onError(id: Int, ex: Exception) {
                logger.error("Couldn't upload logs to server", ex)
            }
        }) {
            // Trailing block of uploadFileToServer: it shows the no-internet dialog and puts the
            // send button back.
            Dialogs.common.showNoInternetConnectionDialog(requireContext(), lifecycle)
            setReportProgressInvisible()
        }
    }

    /**
     * Called by the presenter before the email flow; it swaps the send button for the progress
     * bar, so the button cannot be pressed meanwhile.
     */
    fun setReportProgressVisible() {
        val progressBar = requireView().findViewById(R.id.send_report_progress) as ProgressBar
        progressBar.visibility = View.VISIBLE
        val sendReport = requireView().findViewById(R.id.main_button) as Button
        sendReport.visibility = View.GONE
    }

    private fun setReportProgressInvisible() {
        val progress = requireView().findViewById(R.id.send_report_progress) as ProgressBar
        progress.visibility = View.INVISIBLE
        val sendReport = requireView().findViewById(R.id.main_button) as Button
        sendReport.visibility = View.VISIBLE
    }

}
