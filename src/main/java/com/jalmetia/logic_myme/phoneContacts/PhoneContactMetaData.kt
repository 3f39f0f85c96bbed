/*
 * Groups a contact's phone numbers, email addresses and company name as read-only values.
 */
package com.jalmetia.logic_myme.phoneContacts

data class PhoneContactMetaData(
        val phones: List<String>,
        val emails: List<String>,
        val company: String
)
