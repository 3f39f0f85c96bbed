package com.jalmetia.myme.v6.activities.onboarding.permissions

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.jalmetia.myme.R

/**
 * An onboarding step that asks for one permission, or moves on at once when it is already granted.
 */
open class SinglePermissionFragment(@LayoutRes private val layout: Int, private val permission: String) : PermissionFragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(layout, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    this.presenter = PermissionsPresenter(this)

    requireView().findViewById<Button>(R.id.main_button).setOnClickListener {
      presenter.mainButtonClicked()
    }
  }

  override fun askPermissions() {
    if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
      onPermissionGranted()
    } else {
      requestPermissions(arrayOf(permission), 1)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // Like the calendar step, any answer moves on; an interrupted request leaves the user here.
    if (grantResults.isNotEmpty()) {
      onPermissionGranted()
    }
  }
}
