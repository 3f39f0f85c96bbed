/*
 * Turns a JSON array of patch objects, each holding path, op and value fields, into a list of
 * PartialPatch entries in array order. getListOfPatchesFromJson splits each path on slashes, maps
 * the op through opStringToEnum and flattens the value to a string through getValueFromElement.
 */
package com.jalmetia.db.server

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.jalmetia.db.Op
import com.jalmetia.db.sync.PartialPatch

object MyMeServerResponseParser {

    fun getListOfPatchesFromJson(json: String): List<PartialPatch> {
        val parsed = JsonParser().parse(json)
        val patches = mutableListOf<PartialPatch>()
        parsed.asJsonArray.map { it.asJsonObject }.forEach {
            val path = it.get("path").asString
            // A leading slash yields an empty first segment, e.g. "/a/b" gives ["", "a", "b"].
            val pathSegments = path.split("/")
            val op = opStringToEnum(it.get("op").asString)
            val value: String = getValueFromElement(it.get("value"))
            patches.add(PartialPatch(pathSegments, op, value))
        }

        return patches
    }

    /**
     * String primitives come back unquoted, a missing or JSON null value becomes "null", and
     * numbers, booleans and arrays keep their JSON text.
     */
    private fun getValueFromElement(element: JsonElement?): String {
        return (if (element == null) "null" else
            if (element.isJsonObject) element.asJsonObject.toString() else
                if (element.isJsonNull) "null" else
                    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else
                        element.toString())
    }

    /**
     * Any op other than add, remove or replace throws, so one unknown op ends the whole parse
     * without a result.
     */
    private fun opStringToEnum(opStr: String) = when (opStr) {
        "add" -> Op.CREATE
        "remove" -> Op.DELETE
        "replace" -> Op.UPDATE
        else -> throw RuntimeException("can't parse string {$opStr} to a db-operation!")
    }
}
