/*
 * Onboarding step that asks for READ_CONTACTS, using its own layout.
 */
package com.jalmetia.myme.v6.activities.onboarding.permissions

import android.Manifest

import com.jalmetia.myme.R

class ContactsPermissionFragment : SinglePermissionFragment(R.layout.fragment_handshake_contacts_permission, Manifest.permission.READ_CONTACTS)
