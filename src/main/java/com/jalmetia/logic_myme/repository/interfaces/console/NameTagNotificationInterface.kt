package com.jalmetia.logic_myme.repository.interfaces.console

/**
 * Declares no members, so it serves only as a type.
 */
interface NameTagNotificationInterface {
}
