package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.faces.MyMeFace

/**
 * Selects the image id of a face.
 */
internal object FaceImageId : (MyMeFace) -> String {
    /**
     * Returns the stored id as is, with no null or empty check.
     */
    override fun invoke(face: MyMeFace): String = face.imageId
}
