/*
 * Helpers for the file logger, compiled into the class FileLoggerKt: a per-level prefix of an
 * escaped symbol plus one letter, a write of a single line, and a throwable's printed stack trace
 * returned as a string.
 */
@file:JvmName("FileLoggerKt")

package com.syroza

import com.syroza.Logging.Levels
import java.io.BufferedWriter
import java.io.PrintWriter
import java.io.StringWriter

internal fun logLevelString(levels: Levels) = when (levels) {
    Levels.ERROR    -> "\u2764\ufe0f E"
    Levels.WARNING  -> "\ud83d\udc9b\ufe0f W"
    Levels.INFO     -> "\ud83d\udc9c I"
    Levels.DEBUG    -> "\ud83d\udc99 D"
    Levels.VERBOSE  -> "\ud83d\udc9a V"
}

internal fun writeLn(writer: BufferedWriter, line: String) {
    writer.write(line)
    writer.newLine()
}

internal fun stackTraceAsString(e: Throwable): String? {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    e.printStackTrace(pw)
    pw.flush()
    return sw.toString()
}
