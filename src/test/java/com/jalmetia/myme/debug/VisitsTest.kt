/*
 * Feeds three location samples into the visits pipeline, then checks the visit stored in the
 * database and the count on the history screen. Every component gets a direct executor, so work
 * runs on the calling thread. The test still waits on the database through StartedServices before
 * reading it.
 */
package com.jalmetia.myme.debug

import android.widget.TextView
import com.jalmetia.locations.data.LocationCoordinate
import com.jalmetia.locations.process.AndroidLocationsReceiver
import com.jalmetia.locations.process.LocationSamplesToVisitsConverter
import com.jalmetia.locations.process.VisitsProcessor
import com.jalmetia.logic_myme.db.db
import com.jalmetia.myme.R
import com.jalmetia.myme.Seed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import standin.StartedServices
import start.PhoneRunner
import java.util.concurrent.Executor

@RunWith(PhoneRunner::class)
class VisitsTest {
    @Test
    fun samplesAtOnePlaceBecomeAVisitThatTheHistoryLists() {
        val app = RuntimeEnvironment.getApplication()
        val now = Executor { it.run() }
        // the phone's location samples, as the location receiver hands them on
        val converter = LocationSamplesToVisitsConverter(app, now, AndroidLocationsReceiver(now, app))
        // Not kept in a variable; the test relies on it being wired to the converter when it is
        // built.
        VisitsProcessor(app, now, converter)
        val start = 1_765_000_000_000L
        converter.onLocationSampleReceived(LocationCoordinate(32.0800, 34.7800, 20f, start))
        converter.onLocationSampleReceived(LocationCoordinate(32.0801, 34.7801, 10f, start + 15 * 60_000))
        // This far sample ends the stay. The expected visit runs from start to the second sample,
        // 15 min later, so its duration is 900 s.
        converter.onLocationSampleReceived(LocationCoordinate(32.1800, 34.9000, 10f, start + 60 * 60_000)) // ~15 km away

        val services = StartedServices(app)
        Seed.until(services) { db.locations.visits.query.returnAsList.any { it.duration == 15 * 60L } }
        val visit = db.locations.visits.query.returnAsList.single()
        // Visit timestamps are in seconds: start / 1000 = 1_765_000_000.
        assertEquals(start / 1000, visit.timestamp)

        val history = Seed.open(VisitsHistoryActivity::class.java)
        Seed.until(services) { history.findViewById<TextView>(R.id.title_activity).text.toString() == "Total visits: 1" }
    }
}
