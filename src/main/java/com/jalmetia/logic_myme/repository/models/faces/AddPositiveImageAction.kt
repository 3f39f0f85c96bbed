/*
 * Function object that passes its fixed image id to a contact's addImage with
 * ImagePositiveness.YES. It holds no state besides that id.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.logic_myme.repository.models.extensions.faces.ImagePositiveness
import com.jalmetia.logic_myme.repository.models.extensions.faces.addImage
import com.jalmetia.syncDocs.faces.MyMeContact

internal class AddPositiveImageAction(private val imageId: String) : (MyMeContact) -> Unit {
    override fun invoke(person: MyMeContact) = person.addImage(imageId, ImagePositiveness.YES)
}
