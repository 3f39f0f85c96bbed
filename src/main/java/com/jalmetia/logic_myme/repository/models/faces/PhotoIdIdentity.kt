package com.jalmetia.logic_myme.repository.models.faces

/**
 * Identity selector for string values.
 */
internal object PhotoIdIdentity : (String) -> String {
    /**
     * Returns its input unchanged, so the selected value is the stored string.
     */
    override fun invoke(value: String): String = value
}
