/*
 * Lists the possible owners of a group, including an unknown value.
 */
package com.jalmetia.syncDocs.faces

enum class OwnerEnum {
    user,
    facebook,
    google_photos,
    google_drive,
    linkedin,
    phone_contacts,
    unknown,
    myme
}
