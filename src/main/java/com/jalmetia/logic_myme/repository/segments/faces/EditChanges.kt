/*
 * Names the fields and group actions an edit may touch.
 */
package com.jalmetia.logic_myme.repository.segments.faces

enum class EditChanges {
    PROFILE_IMAGE, NAME, COMPANY_NAME, PHONES, EMAILS, LINKEDIN, FB, TWITTER, GROUPS_TO_UPDATE, GROUPS_TO_CREATE, REALTIME_NOTIFICATION
}
