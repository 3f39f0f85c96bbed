/*
 * Wraps another Logger and forwards only the records that the filter predicate accepts; rejected
 * records are dropped without any output.
 */
package com.syroza

import com.syroza.Logging.Logger
import com.syroza.Logging.Record

class FilterLogger(private val logger: Logger, private val filter: (Record) -> Boolean) : Logger {
    override fun log(record: Record) {
        if (filter(record)) {
            logger.log(record)
        }
    }
}
