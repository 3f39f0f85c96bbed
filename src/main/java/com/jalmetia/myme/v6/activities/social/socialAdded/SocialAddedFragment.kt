/*
 * Shows a confirmation screen for a social account that was added: the fragment reads the account
 * type from its arguments, hands it to SocialAddedPresenter, which sets the title, and forwards
 * both button taps to that presenter. The presenter is created in onViewCreated, after the layout
 * exists, because the title it sets is reached through requireView().
 */
package com.jalmetia.myme.v6.activities.social.socialAdded

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalmetia.myme.R
import kotlinx.android.synthetic.main.fragment_handshake_social_added.view.*

class SocialAddedFragment : Fragment() {

    private lateinit var type: String

    private lateinit var presenter: SocialAddedPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_handshake_social_added, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read under the key "social type"; a missing key yields an empty string.
        arguments?.let { type = it.getString("social type", "") }

        presenter = SocialAddedPresenter(this)
        presenter.subscribe(type)

        initMainButtonClickListener()
        initStartClickListener()
    }

    private fun initMainButtonClickListener() {
        requireView().add_more.setOnClickListener {
            presenter.mainButtonClicked()
        }
    }

    private fun initStartClickListener() {
        requireView().start.setOnClickListener {
            presenter.startButtonClicked()
        }
    }

    fun setTitle(title: String) {
        requireView().title.text = title
    }
}
