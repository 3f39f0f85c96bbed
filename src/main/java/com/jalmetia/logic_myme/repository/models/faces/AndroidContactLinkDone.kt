/*
 * A no-argument function object that reports completion by calling the optional callback with
 * false. When no callback is given, invoking it does nothing.
 */
package com.jalmetia.logic_myme.repository.models.faces

import android.graphics.Bitmap
import com.jalmetia.logic_myme.phoneContacts.PhoneContactBaseData

/**
 * Invokes the completion callback, if any, with false.
 */
internal class AndroidContactLinkDone(
    androidContactId: String?,
    contactBaseData: PhoneContactBaseData?,
    imageId: String?,
    private val completion: ((Boolean) -> Unit)?,
    loadedImage: Bitmap?
) : () -> Unit {

    override fun invoke() {
        completion?.invoke(false)
    }
}
