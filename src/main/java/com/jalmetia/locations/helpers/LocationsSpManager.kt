/*
 * Stores visit tracking state in one private SharedPreferences file: an enabled flag, the last
 * visit as a JSON string, and all visits as a set of JSON strings. Every public call is
 * synchronized on the companion, so adding a visit's read-modify-write cannot interleave with
 * another call through this class.
 */
package com.jalmetia.locations.helpers

import android.content.Context
import android.content.SharedPreferences
import com.jalmetia.locations.data.Visit

val Visit.idString get() = this.id.toString()
class LocationsSpManager {
    companion object {

        @Synchronized
        fun deleteAllData(context: Context) {
            // This clears the visit data but keeps the enabled flag, and apply writes
            // asynchronously, unlike the commit used elsewhere.
            getSp(context).edit().remove("last_visit").remove("all_visits").remove("last_retries").apply()
        }

        @Synchronized
        fun isEnabled(context: Context): Boolean {
            // Tracking counts as enabled until false has been stored.
            return getSp(context).getBoolean("is_enabled", true)
        }

        @Synchronized
        fun setEnabled(context: Context, enabled: Boolean) : Boolean{
            return getSp(context).edit().putBoolean("is_enabled", enabled).commit()
        }

        @Synchronized
        fun getLastVisit(context: Context): Visit? {
            val sp = getSp(context)
            // An absent or empty stored string returns null without attempting a parse.
            val lastVisitJson = sp.all["last_visit"] as String?
            return if (!lastVisitJson.isNullOrEmpty())
                JsonConverter.fromJson(lastVisitJson, Visit::class.java)
            else
                null
        }

        @Synchronized
        fun removeLastVisit(context: Context) {
            getSp(context).edit().remove("last_visit").commit()
        }

        @Synchronized
        fun saveLastVisit(context: Context, visit: Visit) {
            val json = JsonConverter.toJson(visit)
            getSp(context).edit().putString("last_visit", json).commit()
        }

        @Synchronized
        fun getAllVisits(context: Context): MutableMap<String, Visit> {
            val allVisitsStr = getSp(context).getStringSet("all_visits", setOf())
            if (allVisitsStr != null) {
                // Each set entry is parsed separately, and one malformed entry makes the whole
                // load throw.
                val visits = allVisitsStr.map { JsonConverter.fromJson(it, Visit::class.java) }
                // If two entries share an id, toMap keeps the one iterated last.
                return visits.map { it.idString to it }.toMap().toMutableMap()
            } else
                return mutableMapOf()
        }

        @Synchronized
        fun addVisitToList(context: Context, visit: Visit) : MutableMap<String, Visit> {
            val visits = getAllVisits(context)
            // A visit with the same id replaces the existing entry, so updating an ongoing visit
            // adds no duplicate.
            visits[visit.idString] = visit
            saveAllVisits(context, visits)
            return visits
        }

        @Synchronized
        private fun saveAllVisits(context: Context, visits: MutableMap<String, Visit>) {
            // A new set built from every map value replaces the stored set as a whole.
            val visitsModified = visits.map { JsonConverter.toJson(it.value) }.toMutableSet()
            getSp(context).edit().putStringSet("all_visits", visitsModified).commit()
        }


        private fun getSp(context: Context): SharedPreferences {
            return context.applicationContext.getSharedPreferences("jalmetia.myme.locations_sp", Context.MODE_PRIVATE)
        }
    }
}
