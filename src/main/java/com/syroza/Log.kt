package com.syroza

/**
 * A shared instance, also used by FileLogger to report its own failures.
 */
val logger = Logging()

/**
 * The shared instance, for Kotlin callers (Java reads it as LogKt.getLogger()).
 */
@JvmName("loggerInstance")
fun getLogger(): Logging = logger
