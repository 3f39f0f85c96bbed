package com.jalmetia.locations.process

import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalmetia.locations.helpers.LocationsSpManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class LocationsWorkerTest {

    @Test
    fun workerDisabledByUserRunsAndSucceeds() {
        val context = RuntimeEnvironment.getApplication()
        LocationsSpManager.setEnabled(context, false)
        // A phone names the app's process after its package; Robolectric leaves the app's own
        // ApplicationInfo without that name once the application has meta-data, and WorkManager then
        // takes this for a secondary process and runs nothing.
        context.applicationInfo.processName = context.packageName
        // Robolectric does not start manifest providers by itself: start the one that initializes WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalmetia.myme.androidx-startup")
        val request = OneTimeWorkRequest.Builder(
            // LocationsWorker is internal to the main module
            Class.forName("com.jalmetia.locations.process.LocationsWorker").asSubclass(ListenableWorker::class.java)).build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)

        val end = System.currentTimeMillis() + 10_000
        var state = workManager.getWorkInfoById(request.id).get().state
        while (!state.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            state = workManager.getWorkInfoById(request.id).get().state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
    }
}
