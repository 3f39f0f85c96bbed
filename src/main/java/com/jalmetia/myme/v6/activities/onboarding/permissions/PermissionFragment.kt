/*
 * Base for onboarding permission screens: subclasses assign presenter and implement
 * askPermissions, while onPermissionGranted forwards success to that presenter.
 */
package com.jalmetia.myme.v6.activities.onboarding.permissions

import androidx.fragment.app.Fragment

abstract class PermissionFragment : Fragment() {
  protected lateinit var presenter: PermissionsPresenter

  abstract fun askPermissions()

  fun onPermissionGranted() {
    presenter.permissionGranted()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

}
