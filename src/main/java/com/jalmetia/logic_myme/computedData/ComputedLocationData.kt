/*
 * Keeps a map from face id to location id, rebuilt on the computation scheduler whenever the face
 * stream emits a non-empty list or the visits change. Each rebuild sweeps both lists sorted by
 * timestamp, pairing a face with a visit whose time span overlaps its own.
 */
package com.jalmetia.logic_myme.computedData

import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.locations.LocationsLogic
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.faces.FaceInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.VisitInterface
import com.jalmetia.logic_myme.repository.models.faces.wrapAsFace
import com.jalmetia.logic_myme.repository.models.locations.wrap

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

class ComputedLocationData {
    private val bag = CompositeDisposable()


    /**
     * Replaced whole on each rebuild, so readers see either the old or the new map.
     */
    var meetingToLocation = mapOf<String, Int>()
        private set

    init {
        val allFacesRx =
                db.faces.faceStream.query.returnAsObservableOfList
                        .filter { it.isNotEmpty() }
                        .map { faces -> faces.map { it.wrapAsFace() } }

        val allVisitsRx = LocationsLogic.changes.map { LocationsLogic.visits.values.map { it.wrap() } }

        // combineLatest waits until both streams have emitted once, then rebuilds on every later
        // emission from either.
        Observables.combineLatest(allFacesRx, allVisitsRx)
                .observeOn(Schedulers.computation())
                .subscribe { updateMeetingToLocationMap(it.first, it.second) }
                .disposedBy(bag)
    }

    // Walks faces and visits in timestamp order and maps each face to the visit it overlaps.
    private fun updateMeetingToLocationMap(faces: Collection<FaceInterface>, visits: Collection<VisitInterface>) {
        val map = mutableMapOf<String, Int>()
        val mutableFaces = faces.sortedBy { it.timestamp }.toMutableList()
        // With no visits from LocationsLogic, the repository's stored visits are used instead.
        val mutableVisits =
                if (visits.isEmpty()) repo.visits.all().values.sortedBy { it.timestamp }.toMutableList()
                else visits.sortedBy { it.timestamp }.toMutableList()

        while(mutableFaces.isNotEmpty() && mutableVisits.isNotEmpty()) {
            val face = mutableFaces.first()
            val visit = mutableVisits.first()

            // Drops a visit that ended before the face started, or a face that ended before the
            // visit started.
            if (face.timestamp * 1000L > (visit.timestamp + visit.duration) * 1000L)
                mutableVisits.removeAt(0)

            if ((face.timestamp + face.duration) * 1000L < visit.timestamp * 1000L)
                mutableFaces.removeAt(0)

            if (visit.timestamp * 1000 <= (face.timestamp + face.duration) * 1000 && (visit.timestamp + visit.duration) * 1000 >= face.timestamp * 1000) {
                map[face.id] = visit.locationId

                // After a match, the face is dropped if it ends before the next visit starts, or
                // before the only remaining visit ends; otherwise the visit is dropped. With
                // visits 100–200 and 300–400, face 150–160 is dropped, so the next face can still
                // match the first visit.
                if ((mutableVisits.size == 1 && (face.timestamp + face.duration) * 1000 < (visit.timestamp + visit.duration) * 1000) ||
                        (mutableVisits.size > 1 && (face.timestamp + face.duration) * 1000 < mutableVisits[1].timestamp * 1000)
                ) mutableFaces.removeAt(0)
                else mutableVisits.removeAt(0)
            }


        }

            this.meetingToLocation = map
    }
}
