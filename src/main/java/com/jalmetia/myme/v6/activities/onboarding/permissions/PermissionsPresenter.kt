/*
 * Button presses ask the view to request permissions, and a grant emits 1 on the shared onboarding
 * nextScreen subject.
 */
package com.jalmetia.myme.v6.activities.onboarding.permissions

import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents

class PermissionsPresenter(
  private val view: PermissionFragment
) {

  fun permissionGranted() {
    OnboardingRxEvents.instance.nextScreen.onNext(1)
  }

  fun mainButtonClicked() {
    view.askPermissions()
  }
}
