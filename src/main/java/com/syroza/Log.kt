package com.syroza

/**
 * A shared instance, also used by FileLogger to report its own failures.
 */
val logger = Logging()
