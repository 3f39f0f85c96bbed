/*
 * Lists the sources that a metadata entry's origin may name.
 */
package com.jalmetia.syncDocs.faces

enum class OriginEnum {
    user,
    phone_contacts,
    myme,
    google_photos,
    linkedin,
    google_drive,
    facebook,
}
