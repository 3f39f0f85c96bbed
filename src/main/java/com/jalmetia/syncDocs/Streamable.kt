/*
 * Describes something that has a start timestamp and a duration.
 */
package com.jalmetia.syncDocs

interface Streamable{
    val timestamp: Long
    val duration: Long
}
