/*
 * Turns diffs into a JSON array of op/path/value objects, mapping each Op to add, replace or
 * remove.
 */
package com.jalmetia.db.server

import com.jalmetia.db.Op
import com.jalmetia.db.PatchUtils
import com.jalmetia.db.gson

internal object MyMeServerRequestSerializer {
    fun serialize(edits: List<PatchUtils.Diff>): String {
        val list = mutableListOf<Map<String, Any?>>()
        for (diff in edits) {
            // The path joins field names with slashes, e.g. fields [a, b] give "a/b".
            list.add(mapOf("op" to getAsString(diff.op), "path" to diff.fields.joinToString("/"), "value" to diff.value))
        }
        return gson.toJson(list)
    }

    private fun getAsString(op: Op) = when (op) {
        Op.CREATE -> "add"
        Op.UPDATE -> "replace"
        Op.DELETE -> "remove"
    }
}
