/*
 * Possible stages of a pending software upgrade, held in its state field.
 */
package com.jalmetia.syncDocs.swu

enum class StateEnum {
    available,
    waiting_for_wifi,
    backing_up,
    downloading,
    downloaded,
    waiting_for_charger,
    installing
}
