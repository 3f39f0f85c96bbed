/*
 * Pairs a person with an image id, which defaults to the person's profile image.
 */
package com.jalmetia.logic_myme.suggestions

import com.jalmetia.logic_myme.repository.interfaces.faces.PersonInterface

data class MergePersonData(val person: PersonInterface,
                      val imageId: String = person.profileImage
)
