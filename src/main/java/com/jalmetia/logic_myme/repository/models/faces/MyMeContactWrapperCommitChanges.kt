/*
 * Applies a map of contact edits by queuing session operations for each key, then committing them
 * together with the optional completion. Each value is cast to the type its key expects, and a
 * null or wrongly typed value skips that edit. Text fields and lists update the wrapper's address
 * book row, and group edits touch group rows. A new profile image is uploaded under a fresh short
 * UUID, which the contact then refers to.
 */
package com.jalmetia.logic_myme.repository.models.faces

import android.graphics.Bitmap
import com.interfaces.UUIDShort
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.Colors.CustomColors
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.image.uploader.ImageUploader
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.extensions.faces.containsPerson
import com.jalmetia.logic_myme.repository.segments.faces.EditChanges
import com.jalmetia.syncDocs.MyMeMetaDataLabel
import com.jalmetia.syncDocs.addMetaData

fun MyMeContactWrapper.commitChangesAsync(changes: Map<EditChanges, Any?>, completion : (() -> Unit)?) {
    val session = JalmetiaDatabase.session()
    // Several keys may queue updates to the same address book row; they are queued in the map's
    // iteration order.
    for ((key, value) in changes) {
        when (key) {
            EditChanges.NAME -> {
                val newName = value as? String
                newName?.let {
                    session.update(db.faces.addressBook,id) {data ->
                        data.addMetaData(MyMeMetaDataLabel.NAME,newName)
                    }
                }
            }
            EditChanges.COMPANY_NAME -> {
                val newCompanyName = value as? String
                newCompanyName?.let {
                    session.update(db.faces.addressBook,id) {data ->
                        data.addMetaData(MyMeMetaDataLabel.COMPANY_NAME,newCompanyName)
                    }
                }
            }
            EditChanges.PROFILE_IMAGE -> {
                val newImage = value as? Bitmap
                newImage?.let {
                    val imageId = UUIDShort().string
                    // The upload is called directly, not through the session, with the fixed
                    // argument 1 and NoOpAction in both action slots.
                    ImageUploader.uploadImage(imageId,newImage,1, NoOpAction, NoOpAction)
                    // The contact is pointed at the same generated id that the upload used.
                    session.update(db.faces.addressBook, id, AddProfileImageAction(imageId))
                }
            }
            EditChanges.FB -> {
                val fbId = value as? String
                fbId?.let {
                    session.update(db.faces.addressBook,id, {data ->
                        data.addMetaData(MyMeMetaDataLabel.FACEBOOK_ID,fbId)
                    })
                }
            }
            EditChanges.LINKEDIN -> {
                val linkedIn = value as? String
                linkedIn?.let{
                    session.update(db.faces.addressBook, id, {data ->
                        data.addMetaData(MyMeMetaDataLabel.LINKEDIN_ID, linkedIn)
                    })
                }
            }
            EditChanges.TWITTER -> {
                val twitter = value as? String
                twitter?.let {
                    session.update(db.faces.addressBook,id, {data->
                        data.addMetaData(MyMeMetaDataLabel.TWITTER_ID,twitter)
                    })
                }
            }
            EditChanges.PHONES -> {
                val newPhones = value as? List<*>
                // Non-String elements are dropped rather than failing the edit.
                val newPhonesStrings = newPhones?.filterIsInstance<String>()
                newPhonesStrings?.let{
                   // Joins with commas and no spaces: ["123","456"] gives "123,456" and an empty
                   // list gives "". A leading empty string adds no comma, so ["","456"] gives
                   // "456".
                   val newValue =  newPhonesStrings.fold("") { value, item ->
                        val newString = item
                        val seperator = if (value.isEmpty()) {
                            ""
                        } else {
                            ","
                        }
                        value.plus(seperator).plus(newString)
                    }
                    // Queued only when the joined string differs from the stored PHONES metadata,
                    // so resubmitting the same list writes nothing.
                    if (newValue != this.value.metadata[MyMeMetaDataLabel.PHONES.dbValue]) {
                        session.update(db.faces.addressBook,id,AddPhonesMetaDataAction(newValue))
                    }

                }
            }
            EditChanges.EMAILS -> {
                val newEmails = value as? List<*>
                val newEmailsStrings = newEmails?.filterIsInstance<String>()
                newEmailsStrings?.let{
                    // Same joining and change check as for phones, compared with the EMAILS
                    // metadata.
                    val newValue =  newEmailsStrings.fold("") { value, item ->
                        val newString = item
                        val seperator = if (value.isEmpty()) {
                            ""
                        } else {
                            ","
                        }
                        value.plus(seperator).plus(newString)
                    }
                    if (newValue != this.value.metadata[MyMeMetaDataLabel.EMAILS.dbValue]) {
                        session.update(db.faces.addressBook,id,AddEmailsMetaDataAction(newValue))
                    }

                }
            }
            EditChanges.GROUPS_TO_UPDATE -> {
                val groupsSelected = value as? List<*>
                val groupsSelectedString = groupsSelected?.filterIsInstance<String>()
                groupsSelectedString?.let {
                    // Every group is loaded and checked: a selected group lacking the contact gets
                    // an add, an unselected one holding it gets a remove, and the rest are
                    // untouched.
                    val myMeGroupList = db.faces.groups.queryBuilder().returnAsList()
                    myMeGroupList.forEach {
                        // selected group that does not contain the contact yet
                        if (groupsSelectedString.contains(it.id) && !it.containsPerson(id)) {
                            // Both actions receive the wrapper, the whole selection and the
                            // session itself.
                            session.update(db.faces.groups,it.id, AddContactIdAction(this,groupsSelectedString,session))
                        } else if (!groupsSelectedString.contains(it.id) && it.containsPerson(id)) {
                            session.update(db.faces.groups,it.id, RemoveContactIdAction(this,groupsSelectedString,session))
                        }
                    }
                }
            }
            EditChanges.GROUPS_TO_CREATE -> {
                val groupsToCreate = value as? List<*>
                val groupsToCreateString = groupsToCreate?.filterIsInstance<String>()
                groupsToCreateString?.let {
                    // One color is requested for each new name and matched by position, so
                    // colors[index] needs at least as many entries as there are names.
                    val numbersOfGroupsAvailableForColor = groupsToCreateString.size
                    val colors = CustomColors.getAvailableColors(numbersOfGroupsAvailableForColor)
                    groupsToCreateString.forEachIndexed { index, s ->
                        val group = NewInstances.myMeGroup(name = s, color = colors[index], peopleIds = setOf(this.id))
                        session.insert(db.faces.groups,group.id,group)
                    }
                }
            }
            EditChanges.REALTIME_NOTIFICATION -> {
                // Unlike the other keys, a missing or non-Boolean value still writes, and it turns
                // notifications on.
                val isOn = value as? Boolean ?: true
                session.update(db.faces.addressBook, id, RealtimeNotificationSetter(isOn))
            }
        }
    }
    // None of the queued writes take effect before this commit.
    session.commit(completion)
}
