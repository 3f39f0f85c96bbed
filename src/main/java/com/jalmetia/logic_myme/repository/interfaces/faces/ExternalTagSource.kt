/*
 * Lists the four external sources of tags and converts each into a backend string, an
 * ARMSocialType, a readable label, or back from an OwnerEnum.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

import com.jalmetia.syncDocs.faces.OwnerEnum
import com.rest.model.ARMSocialType

enum class ExternalTagSource {
    Facebook,
    LinkedIn,
    GoogleDrive,
    GooglePhotos;

    /**
     * Lower-case, underscore-separated key per source, e.g. GoogleDrive gives google_drive.
     */
    fun toBackendConvention() =
        when (this) {
            Facebook -> "facebook"
            LinkedIn -> "linkedin"
            GoogleDrive -> "google_drive"
            GooglePhotos -> "google_photos"
        }

    fun convertToARMSocialType(): ARMSocialType {
        return when (this) {
            Facebook -> ARMSocialType.facebook
            LinkedIn -> ARMSocialType.linkedin
            // GoogleDrive has no ARMSocialType mapping and throws RuntimeException, so callers
            // must filter it out first.
            GoogleDrive -> throw RuntimeException("should not call google drive.  it is not implemented in this way.")
            GooglePhotos -> ARMSocialType.google_photos
        }
    }

    val tagName: String get() {
        return when(this) {
            Facebook -> "Facebook"
            LinkedIn -> "LinkedIn"
            GoogleDrive -> "Google Drive"
            GooglePhotos -> "Google Photos"
        }
    }

    companion object {
        /**
         * Reverse lookup from owner to source; an OwnerEnum value not listed here gives null from
         * get.
         */
        val ownerSourceMap = mapOf<OwnerEnum, ExternalTagSource>(
            OwnerEnum.facebook to Facebook,
            OwnerEnum.google_drive to GoogleDrive,
            OwnerEnum.google_photos to GooglePhotos,
            OwnerEnum.linkedin to LinkedIn
        )
    }
}
