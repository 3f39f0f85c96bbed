// Device stand-in, not the device's own code: the MyMe device's copy of each synced document and its
// answer to the app's PUT /SyncManager/serverSync, written from the app's diff-sync client
// (com.jalmetia.db.sync, com.jalmetia.db.server). A run seeds documents with put(); the device's
// BLE stand-in hands the request body to serverSync() and sends back what it returns.
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class DeviceSyncManager {

    /** What the device knows of one client's copy of one document. */
    private class ClientState {
        var shadow = JsonObject()
        /** version of the next client edit not yet applied (the client's mainVersion once all are in) */
        var nextClientVersion = 0
        var nextServerVersion = 0
        /** device edits sent and not yet acknowledged by the client's shadow version */
        val pending = mutableListOf<JsonObject>()
    }

    private val gson = Gson()
    private val documents = mutableMapOf<String, JsonObject>()
    private val clients = mutableMapOf<Pair<String, String>, ClientState>()

    /** The device's copy of a document: container name -> pk -> value, or the fields of an object document. */
    @Synchronized
    fun document(docName: String): JsonObject = documents.getOrPut(docName) { JsonObject() }

    /** Seeds or replaces one value, e.g. put("faces", listOf("address_book", "c1"), contactJson). */
    @Synchronized
    fun put(docName: String, path: List<String>, value: JsonElement) {
        apply(document(docName), "add", path, value)
    }

    /** Reads one value of the device's copy, or null. */
    @Synchronized
    fun get(docName: String, path: List<String>): JsonElement? =
        path.fold(document(docName) as JsonElement?) { e, key -> child(e, key) }

    /** Answers one sync request (SyncSessionChanges as JSON) with the device's SyncSessionChanges. */
    @Synchronized
    fun serverSync(requestJson: String): String {
        val request = JsonParser().parse(requestJson).asJsonObject
        val docName = request.get("document_name").asString
        val clientId = request.get("client_id").asString
        val reinit = request.get("did_reinitialized")?.asBoolean ?: false
        val doc = document(docName)

        val key = Pair(docName, clientId)
        val known = clients[key]
        if (known == null && !reinit) {
            // a client the device has no shadow for must start over
            return response(docName, clientId, 0, true, JsonArray())
        }
        val state = if (reinit || known == null) ClientState().also { clients[key] = it } else known

        // the client's edits, in version order, each once
        request.getAsJsonArray("edits")?.map { it.asJsonObject }?.sortedBy { it.get("version").asInt }?.forEach { edit ->
            val version = edit.get("version").asInt
            if (version >= state.nextClientVersion) {
                JsonParser().parse(edit.get("diff").asString).asJsonArray.forEach {
                    val patch = it.asJsonObject
                    val op = patch.get("op").asString
                    val path = splitPath(patch.get("path").asString)
                    val value = patch.get("value")
                    apply(state.shadow, op, path, value)
                    apply(doc, op, path, value)
                }
                state.nextClientVersion = version + 1
            }
        }

        act(docName, doc)

        // device edits the client has taken in are dropped; what the client lacks is sent as a new edit
        val shadowVersion = request.get("version")?.asInt ?: 0
        state.pending.removeAll { it.get("version").asInt < shadowVersion }
        val patches = JsonArray()
        diff(state.shadow, doc, emptyList(), patches)
        if (patches.size() > 0) {
            patches.forEach {
                val patch = it.asJsonObject
                apply(state.shadow, patch.get("op").asString, splitPath(patch.get("path").asString), patch.get("value"))
            }
            state.pending.add(JsonObject().apply {
                addProperty("diff", gson.toJson(patches))
                addProperty("version", state.nextServerVersion++)
            })
        }
        return response(docName, clientId, state.nextClientVersion, false, JsonArray().apply { state.pending.forEach { add(it) } })
    }

    /**
     * What the device does with the app's requests once they reach its copy: an upgrade the user
     * approved is downloaded and goes on to install, and by the next exchange it is installed (its
     * version is current, no next version is left); a backup record asked to be merged or
     * restored ("merge" / "restore") is applied and reported done in its metadata.
     */
    private fun act(docName: String, doc: JsonObject) {
        when (docName) {
            "software_upgrade" -> doc.getAsJsonObject("next_version_state")?.let { next ->
                if (next.get("state")?.asString == "installing") {
                    doc.add("arm_current_version", doc.remove("next_version_state").asJsonObject.get("arm_version"))
                } else if (next.get("user_approved_install")?.asBoolean == true) {
                    next.addProperty("state", "installing")
                    next.addProperty("progress", 0.0)
                }
            }
            "restore_data" -> doc.getAsJsonObject("backups")?.entrySet()?.forEach { (_, record) ->
                val action = record.asJsonObject.get("action")?.asString
                val metadata = record.asJsonObject.getAsJsonObject("metadata") ?: JsonObject().also { record.asJsonObject.add("metadata", it) }
                if ((action == "merge" || action == "restore") && metadata.get("state")?.asString != action + "_done") {
                    metadata.addProperty("state", action + "_done")
                }
            }
        }
    }

    private fun response(docName: String, clientId: String, version: Int, reinit: Boolean, edits: JsonArray): String =
        gson.toJson(JsonObject().apply {
            add("edits", edits)
            addProperty("version", version)
            addProperty("did_reinitialized", reinit)
            addProperty("client_id", clientId)
            addProperty("document_name", docName)
        })

    /** "/address_book/c1/name" and "address_book/c1/name" both give [address_book, c1, name]; "" gives []. */
    private fun splitPath(path: String): List<String> =
        path.removePrefix("/").let { if (it.isEmpty()) emptyList() else it.split("/") }

    private fun child(e: JsonElement?, key: String): JsonElement? = when {
        e is JsonObject -> e.get(key)
        e is JsonArray -> key.toIntOrNull()?.let { if (it in 0 until e.size()) e.get(it) else null }
        else -> null
    }

    private fun apply(root: JsonObject, op: String, path: List<String>, value: JsonElement?) {
        if (path.isEmpty()) {
            // the whole document is replaced
            root.keySet().toList().forEach { root.remove(it) }
            (value as? JsonObject)?.entrySet()?.forEach { root.add(it.key, it.value.deepCopy()) }
            return
        }
        var parent: JsonElement = root
        path.dropLast(1).forEach { key ->
            parent = child(parent, key) ?: JsonObject().also { (parent as JsonObject).add(key, it) }
        }
        val last = path.last()
        val p = parent
        when {
            p is JsonObject -> if (op == "remove") p.remove(last) else p.add(last, value?.deepCopy())
            p is JsonArray -> {
                val idx = last.toInt()
                when (op) {
                    "remove" -> p.remove(idx)
                    "add" -> if (idx >= p.size()) p.add(value?.deepCopy()) else {
                        // JsonArray has no insert: rebuild with the new element at idx
                        val items = p.toList()
                        while (p.size() > 0) p.remove(0)
                        items.forEachIndexed { i, item -> if (i == idx) p.add(value?.deepCopy()); p.add(item) }
                    }
                    else -> p.set(idx, value?.deepCopy())
                }
            }
            else -> throw IllegalArgumentException("can't patch path $path")
        }
    }

    /** Patches that take [from] to [to]: added and removed keys, and replaced values; arrays are replaced whole. */
    private fun diff(from: JsonElement?, to: JsonElement?, path: List<String>, out: JsonArray) {
        if (from is JsonObject && to is JsonObject) {
            from.keySet().filter { !to.has(it) }.forEach { out.add(patch("remove", path + it, null)) }
            to.keySet().forEach {
                if (!from.has(it)) out.add(patch("add", path + it, to.get(it)))
                else diff(from.get(it), to.get(it), path + it, out)
            }
        } else if (from != to) {
            out.add(patch("replace", path, to))
        }
    }

    private fun patch(op: String, path: List<String>, value: JsonElement?) = JsonObject().apply {
        addProperty("op", op)
        addProperty("path", "/" + path.joinToString("/"))
        add("value", value?.deepCopy())
    }
}
