/*
 * Builds a MyMeVisit record from a location Visit and writes it to the visits collection through a
 * database session. It can also change just the duration of a stored visit. The conversion turns
 * millisecond times into seconds and fills the address fields from reverse geocoding when an
 * address is found. It also copies any location id already held in the repository for that visit.
 */
package com.jalmetia.logic_myme.locations

import android.content.Context
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.locations.data.Visit
import com.jalmetia.locations.helpers.GeocoderHelper
import com.jalmetia.locations.helpers.idString
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.syncDocs.locations.MyMeVisit

class LocationDbManager {

    /**
     * Duration given to visits with no end time, 315,360,000 seconds, so an open visit counts as
     * lasting ten years.
     */
    private val durationDistantFutureSeconds = 60L * 60 * 24 * 365 * 10 //10 years with seconds

    fun insertNewVisit(context: Context, visit: Visit, completion:(visit: MyMeVisit)->Unit){
        val myMeVisit = mymeVisitFromVisit(context, visit)
        JalmetiaDatabase.session().apply {
            override(db.locations.visits, myMeVisit.id, myMeVisit)
        }.commit {
            // completion is passed to commit's callback rather than called directly, so the caller
            // gets the record from inside commit.
            completion(myMeVisit)
        }
    }

    fun changeVisitDuration(visitId: String, duration: Long){
        JalmetiaDatabase.session().apply {
            // Only duration is set in the update lambda; the other stored fields are left as they
            // were.
            update(db.locations.visits, visitId){ it.duration = duration }
        }.commit {
            logger.verbose("did update visit $visitId with new duration $duration")
        }
    }

    private fun mymeVisitFromVisit(context: Context, visit: Visit): MyMeVisit{
        return MyMeVisit().apply {
            id = visit.idString
            latitude = visit.lat
            longitude = visit.long
            // Integer division truncates, so 1,500 ms becomes 1 second.
            timestamp = visit.startMs / 1000
            // Example: start 10,000 ms and end 70,500 ms give (70,500 - 10,000) / 1000 = 60
            // seconds; a null end gives the ten-year constant.
            duration = visit.endMs?.toLong()?.let { (it - visit.startMs) / 1000 } ?: durationDistantFutureSeconds

            val address = GeocoderHelper.getAddressFromVisit(context, visit)

            // With no address, the address fields keep MyMeVisit's defaults; a part missing from a
            // found address becomes an empty string.
            address?.let {
                iso_country_code = address.countryCode ?: ""
                location_name = address.getAddressLine(0) ?: ""
                country = address.countryName ?: ""
                postal_code = address.postalCode ?: ""
                administrative_area = address.adminArea ?: ""
                sub_administrative_area = address.subAdminArea ?: ""
                city = address.locality ?: ""
                sub_city = address.subLocality ?: ""
                street = address.thoroughfare ?: ""
                sub_street = address.subThoroughfare ?: ""
            }

            // -1 marks an ungrouped visit, since LocationGraph.add treats only ids of 0 or more as
            // already assigned.
            location_id = repo.visits[visit.idString]?.locationId ?: -1
        }
    }
}
