/*
 * Shows a prompt asking the user to connect the device to Wi-Fi before logging in to a social
 * service, and leaves the behaviour to a presenter. onViewCreated reads the "social type"
 * argument, builds the presenter and calls subscribe, which calls back into this fragment's public
 * setters to fill the description and attach both click listeners. Taps are forwarded to the
 * presenter. The setters use requireView, so they can only run once the view exists.
 */
package com.jalmetia.myme.v6.activities.social.socialWifi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

class SocialWifiFragment : Fragment() {

    /**
     * Set only from the fragment arguments, so it stays uninitialized when the fragment has none.
     */
    private lateinit var type: String
    private lateinit var presenter: SocialWifiPresenter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_handshake_social_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        arguments?.let {
           // A missing key gives an empty string, so the description then ends in " .".
           type = it.getString("social type", "")
        }

        presenter = SocialWifiPresenter(this)
        presenter.subscribe(type)
    }

    fun setSocialInDescription(social: String){
        // For social "X" the text becomes the prompt string, a space, then "X.".
        val text = resources.getString(R.string.please_connect_your_myme_to_wifi_to_login_to) +
                               " "+social+"."
        requireView().findViewById<TextView>(R.id.description).text = text
    }

    fun initMainButtonClickListener() {
        requireView().findViewById<Button>(R.id.setup_wifi).setOnClickListener {
            presenter.mainButtonClicked()
        }
    }

    fun initRemindLaterClickListener() {
        requireView().findViewById<TextView>(R.id.remind_later).setOnClickListener {
            presenter.remindLaterButtonClicked()
        }
    }
}
