/*
 * Tags whose dbName strings are matched against text entries' tag field.
 */
package com.jalmetia.logic_myme.repository.models.extensions.text

enum class TextRecordTags(val dbName: String) {
    Name("name"), ContactId("contact_id"), CompanyName("company_name")
}
