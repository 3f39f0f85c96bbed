/*
 * Marks a type that carries a string identifier, id.
 */
package com.jalmetia.syncDocs

interface Loggable {
    val id: String
}
