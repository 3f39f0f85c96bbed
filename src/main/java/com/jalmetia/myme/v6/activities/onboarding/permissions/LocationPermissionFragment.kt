/*
 * Onboarding step that asks for ACCESS_FINE_LOCATION, using its own layout.
 */
package com.jalmetia.myme.v6.activities.onboarding.permissions

import android.Manifest

import com.jalmetia.myme.R

class LocationPermissionFragment : SinglePermissionFragment(R.layout.fragment_handshake_location_permission, Manifest.permission.ACCESS_FINE_LOCATION)
