/*
 * Extension that wraps a stored face record as a meeting.
 */
package com.jalmetia.logic_myme.repository.models.faces

import com.jalmetia.syncDocs.faces.MyMeFace

internal fun MyMeFace.wrapAsMeeting() = MyMeFaceMeetingWrapper(this)
