@file:JvmName("LocationInterfaceKt")

package com.jalmetia.logic_myme.repository.interfaces.locations

/**
 * Any non-null user override wins; the geocoded text is only the fallback.
 */
val LocationInterface.displayString: String?
    get() {
        return userOverridenDisplayString ?: geocodingDisplayString
    }

/**
 * The same text as displayString, for callers that ask for it as a function.
 */
@JvmName("displayStringOf")
fun LocationInterface.getDisplayString(): String? = displayString
