/*
 * Gives each View a lazily created random 11-character id, kept in the view's tag so later reads
 * return the same string.
 */
package com.interfaces.extensions

import android.view.View
import com.interfaces.R
import com.interfaces.UUIDShort

inline val View.uniqueId: String get() {
    val id = getTag(R.id.view_key_in_tag_for_unique_id)
    var idString = id as? String
    if(idString == null) {
        idString = UUIDShort().string
        setTag(R.id.view_key_in_tag_for_unique_id, idString)
    }
    return idString
}
