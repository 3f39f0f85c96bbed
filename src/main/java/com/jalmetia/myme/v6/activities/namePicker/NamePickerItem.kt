/*
 * Wraps the contact, phone-contact and suggestion rows, plus placeholders and headers, in one
 * sealed type. Each variant exposes a string id used for diffing and an optional name taken from
 * its source data.
 */
package com.jalmetia.myme.v6.activities.namePicker

import com.jalmetia.logic_myme.db.dataClasses.ContactData
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData
import com.jalmetia.logic_myme.suggestions.ContactNamingSuggestion

sealed class NamePickerItem(val id: String, val name: String? = null) {
    data class MymeContact(val value: ContactData) : NamePickerItem(value.personId, value.displayName)
    data class PhoneContact(val value: PhoneContactBaseData) : NamePickerItem(value.uniqueKey, value.name)
    data class Suggestion(val value: ContactNamingSuggestion) : NamePickerItem(value.contactId, value.name)
    /**
     * The id is the order as text, so order 3 gives "3". The name stays null.
     */
    data class SuggestionDemo(val order: Int) : NamePickerItem(order.toString())
    data class Header(val value: String) : NamePickerItem(value)
}
