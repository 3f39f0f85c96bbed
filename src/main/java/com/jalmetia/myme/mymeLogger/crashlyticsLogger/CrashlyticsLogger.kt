/*
 * Forwards Logging records to Crashlytics. Construction starts Fabric with Crashlytics and stores
 * each emitted serial id under one fixed key. log then turns each record into either a breadcrumb
 * line or a reported exception.
 */
package com.jalmetia.myme.mymeLogger.crashlyticsLogger

import android.content.Context

import com.crashlytics.android.Crashlytics
import com.syroza.Logging
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager

import io.fabric.sdk.android.Fabric

class CrashlyticsLogger(context: Context) : Logging.Logger {

    init {
        Fabric.with(context, Crashlytics())
        // Each emitted serial id overwrites the same key, so reports carry the latest one.
        MyMeSerialIdManager.getSerialId()
                .subscribe { it -> Crashlytics.setString("myme-serial-id", it) }.neverDispose()
    }

    public fun addCrashlyticsInfo(key: String, value: String) {
        Crashlytics.setString(key, value)
    }

    public fun addNonFatal(msg: String) {
        Crashlytics.logException(RuntimeException(msg))
    }

    override fun log(record: Logging.Record) {
        val message = getChar(record.logLevel).toString() + "-" + record.filename + ":" + record.lineNumber + " - " + record.msg

        // A throwable is reported as is, with the message kept as a breadcrumb. An ERROR without
        // one is wrapped in a RuntimeException so it still appears as a non-fatal.
        if (record.throwable != null ) {
            Crashlytics.log(message)
            Crashlytics.logException(record.throwable)
        } else if (record.logLevel == Logging.Levels.ERROR){
            Crashlytics.logException(RuntimeException(message))
        } else {
            Crashlytics.log(message)
        }
    }

    private fun getChar(levels: Logging.Levels): Char {
        return when(levels) {
            Logging.Levels.VERBOSE -> 'V'
            Logging.Levels.DEBUG -> 'D'
            Logging.Levels.INFO -> 'I'
            Logging.Levels.WARNING -> 'W'
            Logging.Levels.ERROR -> 'E'
        }
    }

}
