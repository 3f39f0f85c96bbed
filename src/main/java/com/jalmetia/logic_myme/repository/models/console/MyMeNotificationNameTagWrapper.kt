/*
 * Wraps a stored notification as a name-tag notification, exposing the name, company name and
 * contact id taken from a JSON text record kept in the notification's metadata. The notification
 * is read through a RefreshFromContainer delegate over db.console.notifications, keyed by id, with
 * the passed-in notification as its starting value. The text record is parsed once, on first
 * access, and reused by all three getters. close() sets isOpen to false for this notification in a
 * new database session and commits it.
 */
package com.jalmetia.logic_myme.repository.models.console

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.RefreshFromContainer
import com.jalmetia.db.Session
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.console.NameTagNotificationInterface
import com.jalmetia.logic_myme.repository.models.extensions.console.MyMeNotificationMetaDataKeys
import com.jalmetia.logic_myme.repository.models.extensions.text.bestResult
import com.jalmetia.logic_myme.repository.models.extensions.text.TextRecordTags
import com.jalmetia.syncDocs.console.MyMeNotification
import com.jalmetia.syncDocs.text.MyMeTextRecord

/**
 * the many faces of MyMeNotification
 *
 */
class MyMeNotificationNameTagWrapper(
    initialValue: com.jalmetia.syncDocs.console.MyMeNotification
) : NameTagNotificationInterface {

    private val gson : Gson = Gson()

    override val id = initialValue.id
    private val value by RefreshFromContainer(
        db.console.notifications,
        id , initialValue,
        false)

    /**
     * Because of lazy, parsing happens only once, so later metadata changes seen through value are
     * not reflected here. A missing key or malformed JSON yields null, and every getter then
     * returns null.
     */
    private val textRecord by lazy {
        value.metadata[MyMeNotificationMetaDataKeys.TEXT_RECORDS.dbName]?.let {
            val json = it

            try {
                gson.fromJson(json, MyMeTextRecord::class.java)

            } catch (e: JsonSyntaxException) {
                null

            }
        }
    }

    override val name: String?
        get() {
            return textRecord?.bestResult(TextRecordTags.Name)
        }
    override val companyName: String?
        get() {
            return textRecord?.bestResult(TextRecordTags.CompanyName)
        }
    override val contactId: String?
        get() {
            return textRecord?.bestResult(TextRecordTags.ContactId)
        }


    override fun close() {
        val session: Session = JalmetiaDatabase.session()
        session.update(db.console.notifications, value.id) {
            it.isOpen = false
        }
        session.commit()
    }

}
