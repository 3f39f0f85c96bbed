/*
 * Reads face records from the database's face stream and wraps each as FaceInterface: one by id,
 * all keyed by id, or those whose time span overlaps a window. The window read filters on
 * timestamp and timestamp plus duration, both multiplied by 1000 before being compared with start
 * and end.
 */
package com.jalmetia.logic_myme.repository.segments.faces

import com.jalmetia.db.query.NewApiQueryBuilder
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.RepositorySegment
import com.jalmetia.logic_myme.repository.interfaces.faces.FaceInterface
import com.jalmetia.logic_myme.repository.models.faces.wrapAsFace
import com.jalmetia.syncDocs.faces.MyMeFace

class RepositoryFaces : RepositorySegment<FaceInterface> {
    override fun get(id: String): FaceInterface? {
        // The safe call returns null without wrapping when no record has this id.
        return db.faces.faceStream.get(id)?.wrapAsFace()
    }

    fun all(): Map<String, FaceInterface> {
        return db.faces.faceStream.query.returnAsMap.mapValues { it.value.wrapAsFace() }
    }

    fun allInTimeFrame(start: Long, end: Long) : List<FaceInterface> {
        return queryInclusiveTimeFrame(start, end)
                .returnAsList.map { it.wrapAsFace() }
    }

    // Faces overlapping [start, end]: began no later than end and ended no earlier than start
    private fun queryInclusiveTimeFrame(start: Long, end: Long): NewApiQueryBuilder<MyMeFace> {
        return db.faces.faceStream.query.apply {
            // Both filters go onto one builder. For example, timestamp 10 and duration 10 give
            // 10000 and 20000, which match start 15000 and end 30000.
            whereLong({ it.wrapAsFace().timestamp * 1000 },
                    { isSmallerThanOrEqualTo(end) })
            whereLong({ it.wrapAsFace().run { (timestamp + duration) * 1000 } },
                    { isEqualToOrBiggerThen(start) })
        }
    }
}
