/*
 * Converts each PersonInterface into a ContactDescriptionData, one to one and in input order, so
 * the view model can turn repository people into list rows.
 */
package com.jalmetia.myme.v6.activities.disabledNotification.manual

import androidx.arch.core.util.Function
import com.jalmetia.logic_myme.db.dataClasses.ContactDescriptionData
import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface

internal object ContactsWithoutNotificationMapper: Function<List<PersonInterface>, List<ContactDescriptionData>> {
    override fun apply(input: List<PersonInterface>): List<ContactDescriptionData> {
        return input.map { it.let { ContactDescriptionData(it.profileImage, it.displayName, it.id, it.timestampLastSeen) } }
    }
}
