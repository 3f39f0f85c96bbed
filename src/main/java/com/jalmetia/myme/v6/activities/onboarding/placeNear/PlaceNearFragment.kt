/*
 * Shows the screen that waits for a connection event before letting the user continue. The main
 * button starts hidden, and PlaceNearPresenter subscribes to connection states and reveals it. A
 * press then advances onboarding through the presenter.
 */
package com.jalmetia.myme.v6.activities.onboarding.placeNear

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.jalmetia.myme.R

class PlaceNearFragment : Fragment() {

  private lateinit var presenter: PlaceNearPresenter

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_handshake_place_near_arm, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The button is hidden before the presenter subscribes, so only a connection event delivered
    // afterward makes it visible.
    hideNextButton()

    presenter = PlaceNearPresenter(this)
    presenter.subscribe()

    initClickListener()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Disposes the presenter's subscriptions so that later events no longer touch this destroyed
    // view.
    presenter.unsubscribe()
  }

  fun hideNextButton() {
    val mainButton = requireView().findViewById<Button>(R.id.main_button)
    mainButton.visibility = View.GONE
  }

  fun displayNextButton() {
    val mainButton = requireView().findViewById<Button>(R.id.main_button)
    mainButton.visibility = View.VISIBLE
  }

  private fun initClickListener() {
    val btn = requireView().findViewById<Button>(R.id.main_button)
    btn.setOnClickListener {
      presenter.nextButtonClicked()
    }
  }
}
