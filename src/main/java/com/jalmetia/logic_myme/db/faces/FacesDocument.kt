/*
 * Defines the faces document as four typed containers on ContainersDocument, each built from a
 * storage key, an element class, a copy function and a Gson TypeToken for a String-keyed map of
 * that class. Values in the image mapping are returned as they are rather than copied, since
 * strings are immutable.
 */
package com.jalmetia.logic_myme.db.faces

import com.google.gson.reflect.TypeToken
import com.jalmetia.db.Container
import com.jalmetia.db.sync.containerBasedDoc.ContainersDocument
import com.jalmetia.syncDocs.faces.MyMeContact
import com.jalmetia.syncDocs.faces.MyMeFace
import com.jalmetia.syncDocs.faces.MyMeGroup

class FacesDocument : ContainersDocument("faces", "39") {

    /** The face stream. */
    val faceStream = Container(
            "face_stream",
            MyMeFace::class.java,
            { x: MyMeFace -> x.copy() },
            object : TypeToken<Map<String, MyMeFace>>() {}.type
    )

    /** The contact records. */
    val addressBook = Container(
            "address_book",
            MyMeContact::class.java,
            { x: MyMeContact -> x.deepCopy() },
            object : TypeToken<Map<String, MyMeContact>>() {}.type
    )

    /** The groups that contacts are split into. */
    val groups = Container(
            "groups",
            MyMeGroup::class.java,
            { x: MyMeGroup -> x.deepCopy() },
            object : TypeToken<Map<String, MyMeGroup>>() {}.type
    )

    /** Map of image key to the contact that it was attributed to */
    val imageToContactMapping = Container(
            "face_to_contact_mapping",
            String::class.java,
            { x: String -> x },
            object : TypeToken<Map<String, String>>() {}.type
    )

    /**
     * A container declared above is reported to the base class only if it is also listed here.
     */
    override fun containers(): List<Container<*>> {
        return listOf(
                this.faceStream,
                this.addressBook,
                this.groups,
                this.imageToContactMapping
        )
    }

    /**
     * The key "purge" is reported as ignored even though no container in this class uses it.
     */
    override fun ignoredContainers(): List<String> {
        return listOf("purge")
    }
}
