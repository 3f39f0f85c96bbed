/*
 * A function object applied to a MyMeContact. It stores the Android contact id as metadata and
 * copies any non-null name, phone, email and company values from the base data. If an image id is
 * given, it also makes that image the profile image and adds it as a positive image.
 */
package com.jalmetia.logic_myme.repository.models.faces

import android.graphics.Bitmap
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.extensions.faces.addImage
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData
import com.jalmetia.syncDocs.faces.MyMeContact

/**
 * Links a contact to an android contact, copying its base data
 * and setting its profile image.
 */
internal class AndroidContactLink(
    private val androidContactId: String?,
    private val contactBaseData: PhoneContactBaseData?,
    private val imageId: String?,
    finished: ((Boolean) -> Unit)?,
    loadedImage: Bitmap?
) : (MyMeContact) -> Unit {

    override fun invoke(person: MyMeContact) {
        // link to android contact,
        person.addMetaData(MyMeMetaDataLabel.ANDROID_CONTACT, androidContactId)

        // Without base data, no field is written. Inside it, a null field skips its addMetaData
        // call, so the contact's value for that label stays as it was.
        contactBaseData?.let {

            if (it.name != null)
                person.addMetaData(MyMeMetaDataLabel.NAME, it.name)
            if (it.phoneNumber != null)
                person.addMetaData(MyMeMetaDataLabel.PHONES, it.phoneNumber)
            if (it.email != null)
                person.addMetaData(MyMeMetaDataLabel.EMAILS, it.email)
            if (it.companyName != null)
                person.addMetaData(MyMeMetaDataLabel.COMPANY_NAME, it.companyName)
        }

        // update profile image.
        imageId?.let {
            // The same id goes both into the profile-image label and into the contact's image set,
            // where it is marked YES.
            person.addMetaData(MyMeMetaDataLabel.PROFILE_IMAGE, it)
            person.addImage(it, ImagePositiveness.YES)
        }
    }
}
