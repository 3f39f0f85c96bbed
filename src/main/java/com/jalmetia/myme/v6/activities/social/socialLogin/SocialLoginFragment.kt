/*
 * Login form for one social network: after inflation it passes the "social type" argument to
 * SocialLoginPresenter, which picks the logo and title, validates the two fields and reports
 * progress, warnings and errors back through this fragment's public methods. Taps on the sync and
 * back buttons go straight to the presenter. Every UI method reaches its widgets through
 * requireView(), so the presenter may call them only while the fragment's view exists.
 */
package com.jalmetia.myme.v6.activities.social.socialLogin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import kotlinx.android.synthetic.main.fragment_handshake_social_login.view.*

class SocialLoginFragment : Fragment() {

    // Defaults to empty, so the presenter still receives a value when there are no arguments.
    private var type: String = ""

    private lateinit var presenter: SocialLoginPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_handshake_social_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let { type = it.getString("social type", "") }

        presenter = SocialLoginPresenter(this)
        presenter.subscribe(type)

        initMainButtonClickListener()
        initBackClickListener()
    }

    private fun initMainButtonClickListener() {
        requireView().sync_social_button.setOnClickListener {
            // Both fields are read at tap time as plain strings; the presenter decides whether
            // they are empty.
            presenter.login(requireView().et_name.text.toString(), requireView().et_password.text.toString())
        }
    }

    private fun initBackClickListener() {
        requireView().back.setOnClickListener {
            presenter.backButtonClicked()
        }
    }

    fun initGoogleUI() {
        requireView().social_logo.setImageResource(R.drawable.google_logo)
        requireView().title.text = "Sync your\nGoogle"
    }

    fun initFacebookUI() {
        requireView().social_logo.setImageResource(R.drawable.facebook_logo)
        requireView().title.text = "Sync your\nFacebook"
    }

    fun initLinkedInUI() {
        requireView().social_logo.setImageResource(R.drawable.linkedin_logo)
        requireView().title.text = "Sync your\nLinkedIn"
    }

    fun setUserNameWarning() {
        setEditTextWarning(requireView().et_name)
    }

    fun setPasswordWarning() {
        setEditTextWarning(requireView().et_password)
    }

    // Marks a required field by replacing its hint, hint colour and background; nothing here
    // restores them once the user types.
    private fun setEditTextWarning(editText: EditText) {
        editText.hint = "Field is required"
        editText.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.red))
        editText.setBackgroundResource(R.drawable.social_button_border_error)
    }

    fun showMainButton() {
        requireView().sync_social_button.visibility = View.VISIBLE
    }

    fun hideMainButton() {
        requireView().sync_social_button.visibility = View.GONE
    }

    fun showProgressBar() {
        requireView().progress.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout, unlike the GONE used for the main button,
        // so hiding the bar does not shift neighbouring views.
        requireView().progress.visibility = View.INVISIBLE
    }

    fun openDialogWithError(error: String) {
        Dialogs.showNeutralDialog(requireContext(), lifecycle, "Something went wrong", error)
    }
}
