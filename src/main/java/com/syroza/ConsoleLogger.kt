/*
 * Sends each logging Record to Android's Log, choosing the priority method from the record's level
 * and using the record's file name as the tag. Every line reads "function - message (line N)"; for
 * warnings and errors, a non-null throwable is also passed to Log, which appends its stack trace.
 */
package com.syroza

import android.util.Log
import com.syroza.Logging.Levels
import com.syroza.Logging.Logger
import com.syroza.Logging.Record

open class ConsoleLogger : Logger {
    override fun log(record: Record) {
        record.run {
            record.run {
                when (logLevel) {
                    Levels.VERBOSE -> Log.v(filename, "$functionName - $msg (line $lineNumber)")
                    Levels.DEBUG -> Log.d(filename, "$functionName - $msg (line $lineNumber)")
                    Levels.INFO -> Log.i(filename, "$functionName - $msg (line $lineNumber)")
                    // Verbose, debug and info never print the throwable; only warning and error
                    // forward it when it is present.
                    Levels.WARNING -> throwable.let {
                        when (it) {
                            null -> Log.w(filename, "$functionName - $msg (line $lineNumber)")
                            else -> Log.w(filename, "$functionName - $msg (line $lineNumber)", it)
                        }
                    }
                    Levels.ERROR -> throwable.let {
                        when (it) {
                            null -> Log.e(filename, "$functionName - $msg (line $lineNumber)")
                            else -> Log.e(filename, "$functionName - $msg (line $lineNumber)", it)
                        }
                    }
                }
            }
        }
    }
}
