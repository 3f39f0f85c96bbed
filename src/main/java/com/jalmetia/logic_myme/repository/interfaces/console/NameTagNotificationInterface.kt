package com.jalmetia.logic_myme.repository.interfaces.console

/**
 * A name-tag notification: the name, company and contact read from its text record (each null
 * when unreadable), and close() to mark it closed.
 */
interface NameTagNotificationInterface {
    val id: String
    val name: String?
    val companyName: String?
    val contactId: String?

    fun close()
}
