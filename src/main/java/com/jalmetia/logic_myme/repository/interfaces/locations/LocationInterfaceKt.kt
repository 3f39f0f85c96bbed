@file:JvmName("LocationInterfaceKt")

package com.jalmetia.logic_myme.repository.interfaces.locations

/**
 * Any non-null user override wins; the geocoded text is only the fallback.
 */
val LocationInterface.displayString: String
    get() {
        return userOverridenDisplayString ?: geocodingDisplayString
    }
