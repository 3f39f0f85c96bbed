/*
 * Receives each visit the converter creates and finishes it on the given executor. If the display
 * address is missing it geocodes one, then stores the visit, pushes the updated map to the UI live
 * data and hands the visit to SamplingLocationsLib. It registers with the converter in its init,
 * so constructing it is enough to wire it in.
 */
package com.jalmetia.locations.process

import android.content.Context
import com.syroza.logger
import com.jalmetia.locations.api.SamplingLocationsLib
import com.jalmetia.locations.data.Visit
import com.jalmetia.locations.helpers.GeocoderHelper
import com.jalmetia.locations.helpers.LocationsSpManager
import com.jalmetia.locations.ui.VisitsLiveDataManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executor

class VisitsProcessor(private val context: Context, private val executor: Executor, converter: LocationSamplesToVisitsConverter) : LocationSamplesToVisitsConverter.VisitsProcessedListener {

    companion object {
        /**
         * Shared formatter for time of day with milliseconds, used only in log messages.
         */
        private val defaultDateFormatHoursMinutes = SimpleDateFormat("HH:mm:ss.SSS")

        internal fun timestampToStringOnlyHours(ms: Long): String {
            return defaultDateFormatHoursMinutes.format(Date(ms))
        }
    }

    init {
        converter.addListener(this)
    }

    override fun onCreatedVisit(visit: Visit) {
        logger.verbose("got a visit event: $visit")
        executor.execute {
            // Shadows the parameter so the address can be attached by copying instead of mutating
            // the received Visit.
            var visit = visit
            if (visit.location.displayAddress == null) {
                val displayAddress = GeocoderHelper.convertLocationToAddress(visit.location, context)
                visit = visit.copy(location = visit.location.copy(displayAddress = displayAddress))
                logger.verbose("got display address " + displayAddress + " for visit started at " + timestampToStringOnlyHours(visit.startMs))
            }
            // Returns the whole stored visits map after the add, which is the form the live data
            // expects.
            val visits = LocationsSpManager.addVisitToList(context, visit)
            VisitsLiveDataManager.instance.updateVisits(visits)
            SamplingLocationsLib.handle(visit)
        }
    }

}
