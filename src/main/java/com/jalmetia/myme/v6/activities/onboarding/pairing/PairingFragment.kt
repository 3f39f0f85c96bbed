/*
 * Shows the live BLE connection state while pairing. A PairingPresenter subscribes as soon as the
 * view exists and is disposed when the view is destroyed. The presenter pushes a label through
 * setConnectionState and an optional hint through setInfo. Both text fields start blank and the
 * hint row starts hidden until the first update.
 */
package com.jalmetia.myme.v6.activities.onboarding.pairing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.jalmetia.myme.R

class PairingFragment : Fragment() {

    private lateinit var presenter : PairingPresenter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_handshake_pairing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter's label updates are posted to the main thread, so they arrive after the
        // blanking below rather than being overwritten by it.
        presenter = PairingPresenter(this).apply { subscribe() }
        view.findViewById<TextView>(R.id.connection_state).text = ""
        view.findViewById<TextView>(R.id.text_info).text = ""
        view.findViewById<ImageView>(R.id.image_info).isVisible = false
        view.findViewById<TextView>(R.id.text_info).isVisible = false
    }


    override fun onDestroyView() {
        super.onDestroyView()

        presenter.unsubscribe()
    }

    fun setConnectionState(state: String) {
        // After onDestroyView the view is null, so a late update is dropped instead of throwing as
        // requireView would.
        view?.let {
            it.findViewById<TextView>(R.id.connection_state).text = state
        }
    }

    fun setInfo(extraInfo: String?) {
        // A null hint hides both icon and text. Text is replaced only when shown, so a hidden
        // field keeps its last hint.
        val isVisible = extraInfo != null
        view?.findViewById<ImageView>(R.id.image_info)?.isVisible = isVisible
        view?.findViewById<TextView>(R.id.text_info)?.isVisible = isVisible
        if(isVisible) {
            view?.findViewById<TextView>(R.id.text_info)?.text = extraInfo
        }
    }
}
