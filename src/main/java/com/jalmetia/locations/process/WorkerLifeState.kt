/*
 * States of a LocationsWorker: UNKNOWN before start, ALIVE once started, DEAD after kill.
 */
package com.jalmetia.locations.process

enum class WorkerLifeState {
    ALIVE,
    DEAD,
    UNKNOWN
}
