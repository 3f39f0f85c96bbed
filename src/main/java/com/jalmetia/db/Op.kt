/*
 * The kind of change that a patch or diff applies: create, update or delete.
 */
package com.jalmetia.db

enum class Op {
    CREATE,
    UPDATE,
    DELETE
}
