/*
 * Holds one process-wide set of loggers, each created lazily and registered with the shared logger
 * through logger.use on first access. init forces creation of the enabled loggers just by reading
 * their properties, and it always creates crashlytics. LoggerFileUtils reads the file loggers'
 * files.
 */
package com.jalmetia.myme.mymeLogger

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import com.syroza.ConsoleLogger
import com.syroza.FileLogger
import com.syroza.LiveDataLogger
import com.syroza.Logging
import com.syroza.logger
import com.jalmetia.myme.mymeLogger.crashlyticsLogger.CrashlyticsLogger

import io.reactivex.plugins.RxJavaPlugins

/**
 * Singleton container class for all loggers.
 */
@SuppressLint("StaticFieldLeak")
class MyMeLogger private constructor(val context: Application) {

    val crashlytics: CrashlyticsLogger by lazy { CrashlyticsLogger(context).apply { logger.use(this) }  }
    val liveData: LiveDataLogger by lazy { LiveDataLogger().apply { logger.use(this) } }
    val fullLogFile: FileLogger by lazy { FileLogger(context, "myme_android_log", false, true, maxSizeMb = 4).apply { logger.use(this) } }
    val currentSessionFile: FileLogger by lazy { FileLogger(context, "current_session_log", true, false, maxSizeMb = 1).apply { logger.use(this) } }
    /**
     * Prefixes each message with a fixed character and passes the copied record to the console.
     */
    private val console by lazy { object : ConsoleLogger() {
        override fun log(record: Logging.Record) {
            super.log(record.copy(msg = "\u265c ${record.msg}"))
        }
    }.apply { logger.use(this) } }

    /**
     * Initializes the enabled loggers.
     */
    fun init(enableConsole: Boolean, enableLogFiles: Boolean) {
        crashlytics
        if (enableConsole) {
            console
            liveData // could be lazy initialized when used.
        }
        if (enableLogFiles) {
            fullLogFile
            currentSessionFile
        }
        // Errors that RxJava cannot deliver to a subscriber are logged as warnings instead of
        // going to RxJava's default handling.
        RxJavaPlugins.setErrorHandler { throwable ->
            logger.warning("exception in rx", throwable)
        }
    }

    companion object {

        @Volatile
        private var myMeLogger: MyMeLogger? = null

        /**
         * Uses double-checked locking. The volatile field lets the unlocked read see a fully built
         * instance, and the second check stops two threads from both constructing one. Only the
         * application context is kept, and it must be an Application or the cast throws.
         */
        fun getInstance(context: Context): MyMeLogger {
            if (myMeLogger == null) {
                synchronized(this) {
                    if (myMeLogger == null) {
                        myMeLogger = MyMeLogger(context.applicationContext as Application)
                    }
                }
            }
            return myMeLogger!!
        }

    }
}
