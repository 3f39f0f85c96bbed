/*
 * A fixed tag whose id, color and name are constants returned by getters on every read.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.logic_myme.Colors.CustomColors

val everyoneId = "everyone_tag_unique_id"

class EveryoneTag {
    val id: String
        get() = everyoneId
    val color: Int
        get() = CustomColors.EVERYONE_COLOR
    val name: String
        get() = "Everyone"
}
