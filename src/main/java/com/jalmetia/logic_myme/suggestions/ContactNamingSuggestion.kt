/*
 * Describes one name suggestion for a contact, with where it came from and an optional payload.
 */
package com.jalmetia.logic_myme.suggestions

import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface

data class ContactNamingSuggestion(val contactId: String,
                                   val name: String,
                                   val imageId: String,
                                   val data: Any?,
                                   val source: NamePickerSource) {


    /**
     * Fills the fields from a person and keeps the person itself as data, so a caller can recover
     * it.
     */
    constructor(person: PersonInterface, source: NamePickerSource): this(person.id,
                                                                         person.displayName,
                                                                         person.profileImage,
                                                                         person, source)

}
