/*
 * Turns log calls from application code into Record values tagged with the calling file, method
 * and line, and hands them to one of two separately registered lists of Logger sinks, ordinary or
 * special. Each public entry point reads the current thread's stack and builds a Record, cutting
 * most messages to 2000 characters. It then routes the record through log or logSpecial. While
 * isUsingAsync holds, delivery runs as tasks on one background thread, so sinks see records in
 * submission order and a throwing sink is reported through that thread's uncaught exception
 * handler instead of to the caller. Sinks are added with use and useSpecial, which return the
 * instance for chaining.
 */
package com.syroza

import android.util.Log
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

// Dispatches log records to registered loggers, by default on a single background thread.
class Logging {

    /**
     * One worker thread runs every queued delivery, so records reach sinks in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * CopyOnWriteArrayList lets use and useSpecial add sinks from any thread while the worker
     * iterates over a snapshot.
     */
    private val loggers = CopyOnWriteArrayList<Logger>()
    private val specialLoggers = CopyOnWriteArrayList<Logger>()

    init {
        // This is the first task submitted, so the worker has its handler installed before any
        // delivery task runs; deliverOnWorker later looks up this handler and calls it directly.
        executor.submit {
            Thread.currentThread().setUncaughtExceptionHandler { it, e ->
                Log.e("Logging", "exception", e)
            }
        }
    }

    /**
     * Read on every log and logSpecial call to choose between queued and immediate delivery.
     */
    private var isUsingAsync = true

    private fun log(msg: Record) {
        // On the immediate path, sinks run on the calling thread, and an exception from one sink
        // propagates to the caller and skips the remaining sinks.
        if(isUsingAsync) {
            executor.submit {
                deliverOnWorker(loggers, msg)
            }
        } else{
            loggers.forEach { logger ->
                logger.log(msg)
            }
        }
    }

    /**
     * A logger that throws goes to the worker thread's handler; a submitted task would otherwise keep
     * the error in its unread Future.
     */
    private fun deliverOnWorker(targets: List<Logger>, msg: Record) {
        // A throw ends the loop, so sinks after the failing one miss this record.
        try {
            targets.forEach { logger ->
                logger.log(msg)
            }
        } catch (e: Throwable) {
            val t = Thread.currentThread()
            // If the thread has no handler, the error is dropped.
            t.uncaughtExceptionHandler?.uncaughtException(t, e)
        }
    }

    private fun logSpecial(msg: Record) {
        if(isUsingAsync)
            executor.submit {
                deliverOnWorker(specialLoggers, msg)
            }
        else
            specialLoggers.forEach { logger ->
                logger.log(msg)
            }
    }
    /**
     * Appends a sink, so the same logger added twice receives each record twice.
     */
    fun use(logger: Logger) : Logging {
        loggers.add(logger)
        return this@Logging
    }

    fun useSpecial(logger: Logger) : Logging {
        specialLoggers.add(logger)
        return this@Logging
    }

    private var filterSensitive = false

    /**
     * With filtering off, the record carries data; with filtering on, it carries sensitiveData
     * instead, and a null sensitiveData means nothing is logged. Either text is cut to its first
     * 2000 characters, so a 5000-character string keeps its first 2000. The special flag picks the
     * special sink list.
     */
    @JvmOverloads fun logSensitiveData(levels: Levels, data: String, sensitiveData: String? = null, throwable: Throwable? = null, special: Boolean = false ) {
        val record: Record

        if(!filterSensitive) {
            val stackElems = Thread.currentThread().stackTrace
            // The lookup skips frames of this class, so the frame found belongs to the code that
            // called logSensitiveData.
            val callerStackElem = stackElems.getStackElementOfCaller()

            record = Record(
                callerStackElem.fileName,
                callerStackElem.methodName,
                callerStackElem.lineNumber,
                levels,
                Date().time,
                data.take(2000), // to avoid logging big data blocks
                throwable
            )
        }else {
            if(sensitiveData != null && filterSensitive == true) {
                val stackElems = Thread.currentThread().stackTrace
                val callerStackElem = stackElems.getStackElementOfCaller()

                record = Record(
                    callerStackElem.fileName,
                    callerStackElem.methodName,
                    callerStackElem.lineNumber,
                    levels,
                    Date().time,
                    sensitiveData.take(2000), // to avoid logging big data blocks
                    throwable
                )
            } else {
                // With filtering on and no sensitiveData, no record is built or delivered.
                if(sensitiveData == null && filterSensitive == true)
                    return
                else
                    return
            }

        }
        if(special)
            logSpecial(record)
        else
            log(record)
    }

    /**
     * Only logSensitiveData reads this flag, and it applies to later calls.
     */
    fun setFilteringSensitiveData(filter: Boolean): Logging{
        this@Logging.filterSensitive = filter
        return this
    }

    // First frame past the two innermost ones that lies outside this class
    private fun Array<StackTraceElement>.getStackElementOfCaller(): StackTraceElement {
        // The frames at index 0 and 1 are skipped outright, and the first later frame whose class
        // is not Logging wins; first throws NoSuchElementException if no frame qualifies.
        return this.withIndex().first{ (index, stackElem) ->
            index >= 2 && stackElem.className != Logging::class.java.name
        }.value
    }

    /**
     * The record goes only to special sinks, at DEBUG level, and the message is not cut to 2000
     * characters.
     */
    fun special(msg: String) {

        val stackElems = Thread.currentThread().stackTrace
        val callerStackElem = stackElems.getStackElementOfCaller()

        val record = Record(
            callerStackElem.fileName,
            callerStackElem.methodName,
            callerStackElem.lineNumber,
            Levels.DEBUG,
            Date().time,
            msg,
            null,
        )
        logSpecial(record)
    }

    /**
     * Verbose, debug, info, warning and error differ only in level and whether a throwable is
     * attached, and each of them captures the stack itself.
     */
    fun verbose(msg: String){

        val stackElems = Thread.currentThread().stackTrace
        val callerStackElem = stackElems.getStackElementOfCaller()

        val record = Record(
            callerStackElem.fileName,
            callerStackElem.methodName,
            callerStackElem.lineNumber,
            Levels.VERBOSE,
            Date().time,
            msg.take(2000), // to avoid logging big data blocks,
            null,
        )
        log(record)
    }

    fun debug(msg: String){
        val stackElems = Thread.currentThread().stackTrace
        val callerStackElem = stackElems.getStackElementOfCaller()
        val record = Record(
            callerStackElem.fileName,
            callerStackElem.methodName,
            callerStackElem.lineNumber,
            Levels.DEBUG,
            Date().time,
            msg.take(2000), // to avoid logging big data blocks,
            null,
        )
        log(record)
    }

    fun info(msg: String){
        val stackElems = Thread.currentThread().stackTrace
        val callerStackElem = stackElems.getStackElementOfCaller()
        val record = Record(
            callerStackElem.fileName,
            callerStackElem.methodName,
            callerStackElem.lineNumber,
            Levels.INFO,
            Date().time,
            msg.take(2000), // to avoid logging big data blocks,
            null,
        )
        log(record)
    }

    @JvmOverloads fun warning(msg: String, throwable: Throwable? = null) {

        val stackElems = Thread.currentThread().stackTrace
        val callerStackElem = stackElems.getStackElementOfCaller()

        val record = Record(
            callerStackElem.fileName,
            callerStackElem.methodName,
            callerStackElem.lineNumber,
            Levels.WARNING,
            Date().time,
            msg.take(2000), // to avoid logging big data blocks,
            throwable
        )
        log(record)
    }

    @JvmOverloads fun error(msg: String, throwable: Throwable? = null) {

        val stackElems = Thread.currentThread().stackTrace
        val callerStackElem = stackElems.getStackElementOfCaller()
        val record = Record(
            callerStackElem.fileName,
            callerStackElem.methodName,
            callerStackElem.lineNumber,
            Levels.ERROR,
            Date().time,
            msg.take(2000), // to avoid logging big data blocks,
            throwable
        )
        log(record)
    }

    /**
     * Builds a multi-line text of the current stack, headed by buildNumber, and logs it at the
     * given level. The whole text, header included, is cut to 2000 characters, so a deep stack
     * loses its outermost frames.
     */
    fun stackTrace(logLevel: Levels, buildNumber: Int, special: Boolean = false) {
        val stackElems = Thread.currentThread().stackTrace
        val strBuilder: StringBuilder = StringBuilder()
        strBuilder.append("StackTrace (buildNumber: $buildNumber)\n")
        // The three innermost frames are left out, and each remaining frame becomes one line of
        // the form file::method in line N.
        stackElems.drop(3).forEach { elem ->
            strBuilder.append("${elem.fileName}::${elem.methodName} in line ${elem.lineNumber}\n")
        }

        val callerStackElems = Thread.currentThread().stackTrace
        val callerStackElem = callerStackElems.getStackElementOfCaller()

        val record = Record(
            callerStackElem.fileName,
            callerStackElem.methodName,
            callerStackElem.lineNumber,
            logLevel,
            Date().time,
            strBuilder.toString().take(2000), // to avoid logging big data blocks
            null,
        )

        if(special)
            logSpecial(record)
        else
            log(record)

    }

    /**
     * Each sink receives this record; timeMs is epoch milliseconds from Date().time, and throwable
     * is null for calls made without one.
     */
    data class Record(
        val filename: String,
        val functionName: String,
        val lineNumber: Int,
        val logLevel: Levels,
        val timeMs: Long,
        val msg: String,
        val throwable: Throwable?,
    )

    /**
     * On the queued path, log is called on the worker thread, not on the thread that made the
     * logging call.
     */
    interface Logger {
        fun log(record: Record)
    }

    enum class Levels {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
