/*
 * Shows the calendar-permission onboarding screen, where pressing the main button goes through
 * PermissionsPresenter back to askPermissions. If calendar read and external storage write are
 * already granted, it advances at once; otherwise it asks the system for both. The system's answer
 * comes back in onRequestPermissionsResult, which moves on through the inherited
 * onPermissionGranted.
 */
package com.jalmetia.myme.v6.activities.onboarding.permissions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat

import com.jalmetia.myme.R

class CalendarPermissionFragment : PermissionFragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_handshake_calendar_permission, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The inherited lateinit presenter must be set before the button listener can fire, since
    // reading it unset throws.
    this.presenter = PermissionsPresenter(this)

    initOnMainButtonClickListener()
  }

  fun initOnMainButtonClickListener() {
    val mainBtn = requireView().findViewById<Button>(R.id.main_button)
    mainBtn.setOnClickListener {
      presenter.mainButtonClicked()
    }
  }

  override fun askPermissions() {
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
      && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
      onPermissionGranted()
    } else {
      val permissions = arrayOf(
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
      requestPermissions(permissions, 1)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // A non-empty result array advances the flow whatever the granted values are. An empty one, as
    // when the request is interrupted, leaves this screen showing.
    if (grantResults.isNotEmpty()) {
      onPermissionGranted()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
