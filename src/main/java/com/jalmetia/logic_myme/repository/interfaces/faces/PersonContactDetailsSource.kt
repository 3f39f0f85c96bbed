package com.jalmetia.logic_myme.repository.interfaces.faces

/**
 * Where we got the person's contact details from.
 */
enum class PersonContactDetailsSource {
    /**
     * Only these two origins can be recorded for a detail.
     */
    MYME, ANDROID
}
