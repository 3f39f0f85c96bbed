/*
 * Exposes a place's two optional display texts: user-set and geocoded.
 */
package com.jalmetia.logic_myme.repository.interfaces.locations

import com.jalmetia.syncDocs.Loggable

interface LocationInterface : Loggable {
    val userOverridenDisplayString: String?
    val geocodingDisplayString: String?
}
