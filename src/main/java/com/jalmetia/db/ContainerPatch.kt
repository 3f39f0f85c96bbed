/*
 * Describes one change to a named container: the op, its value, and optionally an object key and a
 * field path inside it. effectLevel derives the scope from which of pk and pathAfterPk are set.
 */
package com.jalmetia.db

data class ContainerPatch(
    val op: Op,
    val value: Any?,
    val container: String = "",
    val pk: String? = null,
    val pathAfterPk: List<String> = emptyList()
) {
    enum class EffectLevel {
        AFFECTING_CONTAINER,
        AFFECTING_OBJECT,
        AFFECTING_FIELD_IN_OBJECT
    }

    val effectLevel: EffectLevel
        get() = if (pk == null) {
            EffectLevel.AFFECTING_CONTAINER
        } else if (pathAfterPk.isEmpty()) {
            EffectLevel.AFFECTING_OBJECT
        } else {
            EffectLevel.AFFECTING_FIELD_IN_OBJECT
        }
}
