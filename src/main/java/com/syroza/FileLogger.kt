/*
 * Appends formatted log records to a text file in the app's files directory and can keep one
 * previous file as a backup. Construction decides once whether to start fresh: when clear is set
 * or the file is over maxSizeMb, the backup is replaced or dropped and the log is recreated before
 * the append writer opens. Each log call formats the record and writes it while holding the
 * instance lock, then restarts a one-second timer on the main thread. The buffer is flushed on a
 * background thread once a second passes with no new log call, or when mainLogFile is read.
 */
package com.syroza

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.syroza.Logging.Logger
import com.syroza.Logging.Record
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

open class FileLogger(context: Context, logName: String, clear: Boolean, keepPrevious: Boolean, maxSizeMb: Long = 5) : Logger {
    val prevLogFile: File
    private val logFile: File

    init {
        logFile = File(context.applicationContext.filesDir, "$logName.txt")
        prevLogFile = File(context.applicationContext.filesDir, "$logName.previous.txt")
    }

    private var flushTimer: CountDownTimer? = null


    init {
        // With maxSizeMb 5 the limit is 5 * 1024 * 1024 = 5,242,880 bytes; a file that does not
        // exist never counts as too large.
        val exceededMax = logFile.exists() && logFile.length() > maxSizeMb * 1024 * 1024
        if (exceededMax || clear) {
            try {
                if (prevLogFile.exists()) {
                    prevLogFile.delete()
                }

                // Without keepPrevious, the current log is simply discarded below; the old backup
                // has already been removed in either case.
                if (keepPrevious) {
                    logFile.renameTo(prevLogFile)
                }

                logFile.delete()
                logFile.createNewFile()

            } catch (e: Exception) {
                logger.warning("could not rename log file", e)
            }
        }

    }

    /**
     * Declared after the init blocks, so the file has already been rotated when the writer opens
     * it; append mode keeps earlier lines, and the buffer holds 64 KB.
     */
    internal val writer = BufferedWriter(FileWriter(logFile, true), 65536)

    override fun log(record: Record) {
        rearmTimer()

        record.run {
            val err = throwable?.let { it.localizedMessage ?: it.message } ?: ""
            val message = "$msg $err"
            val location = "$filename.$functionName()"
            val time = timestampToString(timeMs)
            val levelString = logLevelString(logLevel)
            synchronized(this@FileLogger) {
                writeLn(writer, "$time: $levelString - $location - $message")
                throwable?.let { t ->
                    stackTraceAsString(t)?.let { writeLn(writer, it) }
                }
            }
        }
    }

    /**
     * Posted to the main looper because CountDownTimer needs a Looper thread; cancelling the
     * previous timer means each call pushes the flush back by another second.
     */
    private fun rearmTimer() {
        Handler(Looper.getMainLooper()).post {
            val timer = object : CountDownTimer(1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    Thread {
                        synchronized(this@FileLogger) {
                            try {
                                writer.flush()
                            } catch (e: IOException) {
                                logger.error("Write failed", e)
                            }
                        }
                    }.start()
                }
            }

            flushTimer?.cancel()
            timer.start()

            flushTimer = timer
        }
    }

    val mainLogFile: File get () {
        writer.flush()
        return logFile
    }
}
