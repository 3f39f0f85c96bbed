/*
 * Keeps an in-memory map of visits and a LocationGraph in step with the database and a
 * location-sampling library, and signals every change through a replaying subject. init registers
 * handleNewVisit as the library's listener, starts capture, then loads stored visits in the
 * background, trims overlapping ones and rebuilds the graph. New visits are saved, then added to
 * the graph and the map under a lock on this object. deleteAllData and setMultipleLocationIds
 * reset or reload the map and notify observers.
 */
package com.jalmetia.logic_myme.locations

import android.content.Context
import com.interfaces.extensions.isOnMainThread
import com.syroza.getLogger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.locations.api.SamplingLocationsLib
import com.jalmetia.locations.data.Visit
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.interfaces.locations.VisitInterface
import com.jalmetia.logic_myme.repository.models.locations.wrap
import com.jalmetia.syncDocs.locations.MyMeVisit
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object LocationsLogic {
    /**
     * BehaviorSubject replays the latest Unit, so a subscriber arriving after a change still gets
     * one signal.
     */
    private val _changes: BehaviorSubject<Unit> = BehaviorSubject.create()
    val changes: Observable<Unit> get() = _changes

    var graph = LocationGraph()
        private set

    private val locationManager = LocationDbManager()

    fun init(context: Context) {
        SamplingLocationsLib.setListener { handleNewVisit(context, it) }
        SamplingLocationsLib.init(context, true)

        GlobalScope.launch(){
            downloadAllVisits()
        }
    }

    fun forceStartCapturingLocations(context: Context) = SamplingLocationsLib.init(context, true)
    fun stopCapturingLocations(context: Context) = SamplingLocationsLib.stopCapturing(context)
    fun isEnabled(context: Context) = SamplingLocationsLib.isEnabled(context)

    /**
     * Delete all data!
     */
    fun deleteAllData(context: Context) {
        SamplingLocationsLib.deleteAllData(context)
        graph.cleanAll()
        graph.save()
        // A new map is assigned instead of clearing the old one, so a map already returned by
        // visits keeps its contents.
        _visits = mutableMapOf()

        _changes.onNext(Unit)
    }

    private var _visits = mutableMapOf<String, MyMeVisit>()
    val visits  get() = _visits

    private fun downloadAllVisits() {
        val vis = db.locations.visits.query.returnAsMap.toMutableMap()

        val crawl = Runnable {
            val clean = cleanVisits(vis.values)
            clean.map {
                locationManager.changeVisitDuration(it.key, it.value)
            }

            // Same lock as the insert callback, so rebuilding the graph cannot interleave with
            // adding a new visit.
            synchronized(LocationsLogic) {
                graph.addAll()
            }

            _changes.onNext(Unit)
        }

        // keep the cleanup off the main thread
        if(isOnMainThread())
            GlobalScope.launch { crawl.run() }
        else
            crawl.run()

        _visits = vis
    }


    private fun handleNewVisit(context: Context, visit: Visit) {
        getLogger().verbose("got new visit in location - $visit (main thread? ${isOnMainThread()})")
        // blockingGet holds this thread until the insert callback calls onSuccess, so observers
        // hear of the visit only after the graph and map include it.
        val vi = insertVisitToDb(context, visit).blockingGet()
        getLogger().verbose("did insert visit to db: $vi")

        _changes.onNext(Unit)
    }

    private fun insertVisitToDb(context: Context, visit: Visit) : Single<VisitInterface> {
        return Single.create { subscriber ->
            locationManager.insertNewVisit(context, visit) { visit ->
                synchronized(LocationsLogic) {
                    graph.add(visit.wrap(), true)
                    // A copy is swapped in rather than mutating the shared map.
                    _visits = _visits.toMutableMap().apply { put(visit.id, visit) }
                }
                subscriber.onSuccess(visit.wrap())
            }
        }
    }

    // shortens each visit that overlaps the next one so it ends just before the next starts;
    // returns the new durations by visit id
    private fun cleanVisits(visits: Collection<MyMeVisit>): Map<String, Long> {
        val sorted = visits.sortedBy { it.timestamp }
        // Pairs each visit with the next in time; zero or one visit gives no pairs and an empty
        // result.
        val pairs = sorted.zip(sorted.drop(1))

        return pairs.mapNotNull {
            val first = it.first.wrap()
            val second = it.second.wrap()

            // Example: A starts at 100 with duration 50 and B starts at 120; 150 >= 120, so A's
            // duration becomes 120 - 100 - 1 = 19. An end exactly equal to the next start is also
            // trimmed.
            if ((first.timestamp + first.duration) * 1000 >= second.timestamp * 1000)
                first.id to (second.timestamp - first.timestamp - 1).also { dur -> it.first.duration = dur }
            else
                null
        }.toMap()
    }

    fun setMultipleLocationIds(locationIdByVisitId: Map<String, Int>) {
        val session = JalmetiaDatabase.session()
        // Updates are only staged in the session; the commit callback reloads the whole map from
        // the database before notifying.
        locationIdByVisitId.map {
            session.update(db.locations.visits, it.key, { clone -> clone.location_id = it.value})
        }

        session.commit {
            _visits = db.locations.visits.query.returnAsMap.toMutableMap()
            _changes.onNext(Unit)
        }
    }
}
