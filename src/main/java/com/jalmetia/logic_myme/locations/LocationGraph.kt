/*
 * Groups visits into locations by mapping each location id to a set of visit ids. A visit without
 * an id joins the location that has a visit within 110 of it, measured by distanceTo. The chosen
 * ids are written back to the repository's visits with setMultipleLocationIds. The whole object is
 * turned into JSON with Gson and kept in shared preferences, but only while a context is set.
 * addAll rebuilds the groups from every stored visit and saves once, and cleanAll empties the
 * groups.
 */
package com.jalmetia.logic_myme.locations

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.locations.LocationInterface
import com.jalmetia.logic_myme.repository.interfaces.locations.VisitInterface
import com.jalmetia.logic_myme.repository.models.locations.GroupedVisits
import com.jalmetia.logic_myme.repository.models.locations.distanceTo
import com.jalmetia.logic_myme.repository.models.locations.wrap

/**
 * Holds the locations logically, grouping nearby visits under a shared location id.
 */
class LocationGraph {

      companion object {
          /**
           * serializeNulls writes null fields into the saved JSON instead of dropping them.
           */
          private val gson: Gson =  run{
                  val b = GsonBuilder()
                  b.serializeNulls()
                  b.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                  b.create()
              }
      }

    /**
     * Highest location id seen or issued; a new location takes the next value, so an empty graph's
     * first id is 1.
     */
    private var idGenerator = 0

    private var context: Application? = null

    private val locationsMapping = mutableMapOf<Int,MutableSet<String>>()

    /**
     * Names set by location id, returned by getOverriddenNameLocation and emptied by cleanAll.
     */
    private val overriddenLocationNamesMapping = mutableMapOf<Int,String>()

    fun save(){
        context?.let {

            // detach the context so it is not serialized
            context = null

            // Gson reflects over this instance, so the private maps and idGenerator are all stored
            // in the JSON.
            val definitionsAsString = gson.toJson(this)
            it.getSharedPreferences("locationsSp", Context.MODE_PRIVATE)
                .edit()
                .putString("locationsGraph", definitionsAsString)
                .apply()

            // Reattached so that later saves can still reach shared preferences.
            context = it
        }
    }

    fun add(newVisit: VisitInterface, shouldSave: Boolean){

        // A visit that already has an id is recorded without a distance check or repository
        // update, and it returns before the shouldSave check.
        if (newVisit.locationId >= 0){
            locationsMapping[newVisit.locationId] = (locationsMapping[newVisit.locationId] ?: mutableSetOf()).apply { add(newVisit.id) }
            // Loading ids 3 and 7 leaves idGenerator at 7, so the next new location gets 8.
            if (newVisit.locationId > idGenerator) idGenerator = newVisit.locationId
            return
        }
        else {

            val locationIdsToUpdate = mutableMapOf<String,Int>()
            //find out visit(s) upon which to place the new one
            val foundExistingIdsWithLocations = locationsMapping.filterValues { locationVisitIds ->
                val visits = locationVisitIds.mapNotNull { repo.visits[it] }
                // A location matches if any of its visits still in the repository lies within 110;
                // ids missing from the repository are skipped.
                visits.firstOrNull {
                    it.distanceTo(newVisit) <= 110
                } != null
            }

            //if there is nothing to override that means its a new point
            //if only one location matches, we update that location
            //else -> we create a new location id
            if (foundExistingIdsWithLocations.isEmpty()) {
                idGenerator++
                locationsMapping[idGenerator] = mutableSetOf(newVisit.id)
                locationIdsToUpdate[newVisit.id] = idGenerator
            }
            else if (foundExistingIdsWithLocations.size == 1){
                val (locationId, visitIdsAtLocation) = foundExistingIdsWithLocations.entries.first()
                // filterValues keeps the same set objects, so this adds the visit to the set
                // already stored in locationsMapping.
                visitIdsAtLocation.apply{add(newVisit.id)}
                locationsMapping[locationId] = visitIdsAtLocation
                locationIdsToUpdate[newVisit.id] = locationId
            }
            else {
                //clean visit ids and update the whole thing anew
        val newGroup = mutableSetOf(newVisit.id)
                // Example: a visit near locations 2 and 5 merges all their visits and itself under
                // a new id, removes 2 and 5, and gives every visit in the group the new id.
                foundExistingIdsWithLocations.entries.forEach { newGroup.addAll(it.value) }
                idGenerator++
                locationsMapping[idGenerator] = newGroup
                foundExistingIdsWithLocations.entries.forEach { locationsMapping.remove(it.key) }
                newGroup.forEach { locationIdsToUpdate[it] = idGenerator }
            }

            // Holds just the visits whose ids were assigned or changed in this call.
            repo.visits.setMultipleLocationIds(locationIdsToUpdate)
        }

        if (shouldSave){
            save()
        }
    }

    /**
     * Leaves the ids stored on repository visits and the saved preferences untouched.
     */
    fun cleanAll(){
        idGenerator = 0
        locationsMapping.clear()
        overriddenLocationNamesMapping.clear()
    }

    /**
     * Each visit's stored locationId decides which branch of add it takes, and passing false saves
     * only once, at the end.
     */
    fun addAll(){
        db.locations.visits.query.returnAsMap.values
            .map { it.wrap() }
            .forEach { add(it, false) }

        save()
    }

    /**
     * An unknown id yields a GroupedVisits with no visits rather than null.
     */
    fun getLocationByLocationId(locationId: Int): LocationInterface = GroupedVisits(locationId, locationsMapping[locationId] ?: emptySet())
    fun getOverriddenNameLocation(locationId: Int): String? = overriddenLocationNamesMapping[locationId]

}
