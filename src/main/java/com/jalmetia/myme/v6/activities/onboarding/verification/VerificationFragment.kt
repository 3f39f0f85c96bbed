/*
 * Shows the verification code screen and exposes small view operations that its presenter calls.
 * The presenter comes from an overridable factory in onViewCreated. Its subscribe then calls back
 * into the init methods to wire the input watcher and the buttons, and into the visibility setters
 * to lay out the screen. Text edits flow through a watcher to the presenter. onDestroyView
 * disposes the presenter's subscriptions before the view is torn down.
 */
package com.jalmetia.myme.v6.activities.onboarding.verification

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R
import com.jalmetia.myme.infrastructure.extensions.setOnFirstClickListener

open class VerificationFragment : Fragment() {

    private lateinit var presenter: VerificationPresenter

    /**
     * Read by the presenter on every UI refresh: true shows the not-my-phone button, false hides
     * it.
     */
    var justBeenRegistered: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.fragment_handshake_verification, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned before subscribe runs, because subscribe installs listeners that call back into
        // this lateinit presenter.
        presenter = getVerificationPresenter()
        presenter.subscribe()
    }

    /**
     * Override point for a subclass whose presenter overrides onVerificationSucceeded.
     */
    protected open fun getVerificationPresenter() = VerificationPresenter(this)

    fun clearText() {
        // Once the watcher is attached, clearing the input fires it, so the presenter records the
        // empty text and the same code can be submitted again.
        requireView().findViewById<EditText>(R.id.code_input)?.setText("")
    }

    fun initResendCodeButtonListener() {
        requireView().findViewById<Button>(R.id.resend_code_btn)?.setOnClickListener {
            presenter.resendCodeClicked()
        }
    }

    fun initNotMyPhoneButtonListener() {
        requireView().findViewById<Button>(R.id.not_my_phone).setOnFirstClickListener(
            View.OnClickListener {
                presenter.notMyPhoneClicked()
            },
            lifecycle
        )
    }

    fun initCodeInputChangeListener() {
        requireView().findViewById<EditText>(R.id.code_input)?.addTextChangedListener(getTextWatcherListener())
    }

    fun initWrongCodeButtonListener() {
        requireView().findViewById<TextView>(R.id.wrong_code_btn)?.setOnClickListener {
            presenter.wrongCodeButtonClicked()
        }
    }

    fun setSentProgressVisible() {
        requireView().findViewById<ProgressBar>(R.id.code_sent_progress)?.visibility = View.VISIBLE
    }

    fun setSentProgressGone() {
        requireView().findViewById<ProgressBar>(R.id.code_sent_progress)?.visibility = View.GONE
    }

    fun setTextCodeInputVisible() {
        requireView().findViewById<EditText>(R.id.code_input)?.visibility = View.VISIBLE
        // Focus goes to the input so the user can type again as soon as it reappears.
        requireView().findViewById<EditText>(R.id.code_input)?.requestFocus()
    }

    fun setTextCodeInputGone() {
        requireView().findViewById<EditText>(R.id.code_input)?.visibility = View.GONE
    }

    fun setWrongCodeButtonVisible() {
        requireView().findViewById<TextView>(R.id.wrong_code_btn)?.visibility = View.VISIBLE
    }

    fun setWrongCodeButtonGone() {
        requireView().findViewById<TextView>(R.id.wrong_code_btn)?.visibility = View.GONE
    }

    fun setNotMyPhoneButtonVisible() {
        requireView().findViewById<Button>(R.id.not_my_phone)?.visibility = View.VISIBLE
    }

    fun setNotMyPhoneButtonGone() {
        requireView().findViewById<Button>(R.id.not_my_phone)?.visibility = View.GONE
    }

    private fun getTextWatcherListener(): TextWatcher {
        return object : TextWatcher {

            // Set by onTextChanged so that afterTextChanged reports only actual edits
            private var isOnTextChanged = false

            override fun afterTextChanged(s: Editable?) {
                if (isOnTextChanged) {
                    // The flag is reset before forwarding, so each onTextChanged yields at most
                    // one report.
                    isOnTextChanged = false
                    presenter.onVerificationCodeChanged(s.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isOnTextChanged = true
            }
        }
    }

    override fun onDestroyView() {
        // Disposed first, because the result callbacks use requireView, which throws once the view
        // is gone.
        presenter.unsubscribe()
        super.onDestroyView()
    }

    fun initRegisteredNumberText(userRegisteredPhone: String?) {
        // Example: with a null or empty phone the text is the enter_the_code string followed by "
        // your phone"; with a number it is that string, a newline, then the number.
        val description = resources.getText(R.string.enter_the_code).toString() +
                if (userRegisteredPhone.isNullOrEmpty()) {
                    " your phone"
                } else {
                    "\n$userRegisteredPhone"
                }

        requireView().findViewById<TextView>(R.id.description).text = description
    }

    companion object {
        /**
         * Sets the flag directly on the new instance; it is not put into the fragment arguments.
         */
        fun newInstance(justBeenRegistered: Boolean) = VerificationFragment().apply {
            this.justBeenRegistered = justBeenRegistered
        }
    }
}
