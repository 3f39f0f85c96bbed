/*
 * Checks that an error logged through the shared logger reaches the Crashlytics logger as a
 * non-fatal that carries the custom keys set beforehand. Console and file output are off. The
 * report is read from ShadowLog's Crashlytics tag, polled in 20 ms steps for up to 5 s.
 */
package com.jalmetia.myme.mymeLogger

import com.syroza.logger
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // the app class is not built yet
class MyMeLoggerTest {

    @Test
    fun errorsAreReportedToCrashlyticsAsNonFatals() {
        MyMeLogger.getInstance(RuntimeEnvironment.getApplication()).init(enableConsole = false, enableLogFiles = false)
        MyMeLogger.getInstance(RuntimeEnvironment.getApplication()).crashlytics.addCrashlyticsInfo("screen", "me")

        logger.error("sync failed")

        // The logger hands records to its loggers on its own thread.
        val end = System.currentTimeMillis() + 5_000
        // Only records with a throwable count as a report; lastOrNull takes the newest one.
        var report = ShadowLog.getLogsForTag("Crashlytics").lastOrNull { it.throwable != null }
        while (report == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            report = ShadowLog.getLogsForTag("Crashlytics").lastOrNull { it.throwable != null }
        }
        assertTrue(report!!.msg.contains("screen=me"))
        // The non-fatal's message starts with E- and ends with the logged text after " - ".
        assertTrue(report.throwable!!.message!!.startsWith("E-") && report.throwable!!.message!!.endsWith(" - sync failed"))
    }
}
