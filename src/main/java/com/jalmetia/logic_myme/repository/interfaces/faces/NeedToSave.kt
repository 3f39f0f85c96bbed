/*
 * Implementers persist pending state through the given database Session when needed.
 */
package com.jalmetia.logic_myme.repository.interfaces.faces

import com.jalmetia.db.Session

interface NeedToSave {
    fun saveIfNeeded(session: Session)
}
