package com.jalmetia.logic_myme.repository.models.faces

/**
 * Identity selector on the values of imageToContactMapping,
 * where key = imageId, value = contactId.
 */
internal object MergedIdIdentity : (String) -> String {
    /**
     * Selects the mapped contact id, so queries can filter mappings by contact.
     */
    override fun invoke(value: String): String = value
}
