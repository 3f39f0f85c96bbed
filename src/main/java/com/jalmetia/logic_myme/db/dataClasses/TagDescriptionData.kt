/*
 * Minimal tag reference in which name and id can change but the color cannot.
 */
package com.jalmetia.logic_myme.db.dataClasses

data class TagDescriptionData(
    var tagName: String,
    var tagId: String,
    val tagColor: Int,
)
