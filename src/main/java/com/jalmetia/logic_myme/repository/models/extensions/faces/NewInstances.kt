/*
 * Factory methods that build new contact and group records with their metadata filled in.
 * myMeContact and myMeGroup set fresh, empty mutable maps before calling addMetaData.
 * myMeGroupGoogleDrive builds on myMeGroup, switches the owner to google_drive, adds the drive URL
 * and logs the new group through its wrapper.
 */
package com.jalmetia.logic_myme.repository.models.extensions.faces

import com.interfaces.UUIDShort
import com.syroza.logger
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.logic_myme.repository.models.faces.wrapAsGroup
import com.jalmetia.syncDocs.Loggable
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.faces.MyMeContact
import com.jalmetia.syncDocs.faces.MyMeGroup
import com.jalmetia.syncDocs.faces.OriginEnum
import com.jalmetia.syncDocs.faces.OwnerEnum
import java.util.Date

/**
 * This class has factory methods for creating DBObjects
 *
 */
class NewInstances {
    companion object {
        /**
         * Creates a contact together with its metadata
         *
         */
        fun myMeContact(
            id: String,
            profileImageId: String? = null,
            name: String? = null,
            companyName: String? = null,
            origin: OriginEnum = OriginEnum.user
        ): MyMeContact {
            val instance = MyMeContact().apply {
                this.id = id

                // These maps are set before addMetaData and addImage run, so addImage can update
                // imageIds in place.
                this.metadataLog = mutableMapOf()
                this.metadata = mutableMapOf()
                this.imageIds = mutableMapOf()

            }

            // Called even when profileImageId is null, unlike name and company name, which are
            // added only when given.
            instance.addMetaData(
                MyMeMetaDataLabel.PROFILE_IMAGE,
                profileImageId,
                origin
            )
            if (profileImageId != null) {
                // A profile image is also recorded as a YES image, stored as 1.
                instance.addImage(profileImageId, ImagePositiveness.YES)
            }

            if (name != null) {
                instance.addMetaData(MyMeMetaDataLabel.NAME, name, origin)
            }
            if (companyName != null) {
                instance.addMetaData(MyMeMetaDataLabel.COMPANY_NAME, companyName, origin)
            }

            return instance
        }

        fun myMeGroup(
            name: String? = null,
            id: String? = null,
            peopleIds: Set<String> = setOf(),
            subGroups: Set<String> = setOf(),
            color: Int? = null,
            ownerEnum: OwnerEnum = OwnerEnum.user
        ): MyMeGroup {
            val instance = MyMeGroup().apply {
                // The sets become maps: each subgroup id maps to true and each person id to 1,
                // e.g. peopleIds {a, b} gives {a=1, b=1}.
                this.groupIds = subGroups.associate { it to true }.toMutableMap()
                this.contactIds = peopleIds.associate { it to 1 }.toMutableMap()
                this.owner = ownerEnum

                metadataLog = mutableMapOf()
                metadata = mutableMapOf()

                this.id = id ?: UUIDShort().string

                // Seconds since the epoch, from milliseconds by integer division, e.g. 1500 ms
                // gives 1.
                updatedAt = Date().time / 1000


                active = true
            }

            if (name != null) instance.addMetaData(
                MyMeMetaDataLabel.NAME,
                name
            )
            // Color is always set, falling back to CustomColors.getAvailableColor(), and is stored as
            // the decimal string of the Int.
            instance.addMetaData(
                MyMeMetaDataLabel.COLOR,
                (color ?: CustomColors.getAvailableColor()).toString()
            )


            return instance
        }

        fun myMeGroupGoogleDrive(
            googleDriveUrl: String, name: String
        ) : MyMeGroup {
            // This overwrites the owner that myMeGroup set from its default.
            val group = myMeGroup(name = name).also {
                it.owner = OwnerEnum.google_drive
            }

            group.addMetaData(MyMeMetaDataLabel.GOOGLE_DRIVE_URL, googleDriveUrl)

            // Wrapped only to supply the id and class name for the log line.
            val loggable: Loggable = group.wrapAsGroup()
            logger.info("did create myMeGroup google drive  {Id: ${loggable.id}, Type: ${loggable.javaClass.simpleName}}")

            return group
        }
    }
}
