/*
 * Syncs a document made of containers by pairing each main container with a shadow copy, each
 * persisted under its own store path. Diffing copies main into shadow and reports the resulting
 * patches as diffs whose path starts with an empty root and the container name. Incoming server
 * edits are grouped by that name, converted to container patches, and applied to shadow and then
 * main. Containers listed as ignored are skipped silently, and names with no main container are
 * logged and skipped.
 */
package com.jalmetia.db.sync.containerBasedDoc

import com.syroza.logger
import com.jalmetia.db.Container
import com.jalmetia.db.ContainerPatch
import com.jalmetia.db.Op
import com.jalmetia.db.PatchUtils
import com.jalmetia.db.containerStore.MetaDataStore
import com.jalmetia.db.gson
import com.jalmetia.db.sync.DocumentSyncer
import com.jalmetia.db.sync.PartialPatch
import com.jalmetia.db.sync.ServerComunicator
import java.util.concurrent.Executor

class ContainerBasedDocumentSyncer(document: ContainersDocument,
                                   clientId: String,
                                   serverCommunicator: ServerComunicator,
                                   executor: Executor,
                                   store: MetaDataStore)
    : DocumentSyncer(clientId, document.docName, document.apiVersion, serverCommunicator, executor, store) {
    private val mainContainers: List<Container<*>> = document.containers()
    /**
     * Shadows are later matched to main containers by containerName, not by position in the list.
     */
    private val shadowContainers: List<Container<*>> = mainContainers.map { it.createCopy("shadow_") }
    private val containersToIgnore = document.ignoredContainers().toSet()

    override fun initLateinits() {
        mainContainers.forEach {
            // Each container gets its own store path, e.g. document "notes" and container "tags"
            // give "db_container_notes_main_tags" and, below, "db_container_notes_shadow_tags".
            val newStore = metaDataStoreForData.createInstanceForDifferentPath("db_container_${documentName}_main_" + it.containerName)
            it.setStore(newStore)
        }
        shadowContainers.forEach {
            val newStore = metaDataStoreForData.createInstanceForDifferentPath("db_container_${documentName}_shadow_" + it.containerName)
            it.setStore(newStore)
        }
        log("did init containers. details: " + mainContainers.map { "${it.containerName}(${it.data.size} values)" })
    }

    override fun diffAndCopyMainToShadow(): List<PatchUtils.Diff> {
        val container2Patches = mainContainers.map {
            val name = it.containerName
            // The !! throws if no shadow carries this container's name.
            val shadow = shadowContainers.firstOrNull { it.containerName == name }!!
            val patches = shadow.copyFromOther(it)
            // A patch on field ["id1"] in container "tags" becomes the path ["", "tags", "id1"],
            // so index 1 holds the container name, which handleIncomingEditsFromServer groups on.
            patches.map { PatchUtils.Diff(listOf("", name) + it.fields, it.op, it.value) }
        }
        val allPatches = container2Patches.flatten()
        if (allPatches.isEmpty())
            log("diffing... empty diff!")
        else
            log("diffing... " + allPatches.size + " patches")
        return allPatches
    }

    override fun requestToDeleteAllData() {
        val details = mainContainers.map { "${it.containerName}: cleared ${it.data.size} values" }
        mainContainers.forEach { it.deleteAllData() }
        shadowContainers.forEach { it.deleteAllData() }
        log("did delete all data. details: " + details)
    }

    /**
     * Returns true once every group is handled, or false on any RuntimeException; groups applied
     * before the failure stay applied.
     */
    override fun handleIncomingEditsFromServer(edits: List<PartialPatch>) = try {
        // fields[1] must be a String naming the container; a bad cast or short path throws and is
        // caught below.
        edits.groupBy { it.fields[1] as String }.forEach { (containerName, partialPatches) ->
            if (!containersToIgnore.contains(containerName)) {
                if (mainContainers.map { it.containerName }.contains(containerName)) {
                    val shadowContainer = shadowContainers.first { it.containerName == containerName }
                    val mainContainer = mainContainers.first { it.containerName == containerName }
                    val patches = convertPartialPatches(documentName, shadowContainer, partialPatches)
                    // The same converted patches update shadow first, then main; main gets the
                    // extra true flag, and its returned changes are recorded and counted.
                    shadowContainer.updateChanges(shadowContainer.applyPatches(patches))
                    val revPatches = mainContainer.applyPatches(patches, true)
                    mainContainer.updateChanges(revPatches)
                    log("did apply ${patches.size} patches to container $containerName, resulted in ${revPatches.size} changes")
                } else {
                    logger.error("DB: ($documentName) could not find container '$containerName' in document. please add this container! meanwhile, container ignored.")
                }
            }
        }
        true
    } catch (e: RuntimeException) {
        logger.error("DB: ($documentName) exception during patching items", e)
        false
    }

    companion object {
        /**
         * Turns server partial patches for one container into ContainerPatch objects,
         * deserializing values with Gson by the depth of each field path.
         */
        internal fun convertPartialPatches(docName: String,
                                           shadowContainer: Container<*>,
                                           partialPatches: List<PartialPatch>): List<ContainerPatch> {
            val containerName = shadowContainer.containerName
            // Every patch must target this container, else IllegalArgumentException.
            if (partialPatches.any { it.fields[1] as String != containerName })
                throw IllegalArgumentException("partial patches not for container ${containerName}")
            return partialPatches.map {
                // Path length picks the kind: ["", name] is the whole container, ["", name, key]
                // is one value, and longer paths reach into a value.
                when (it.fields.size) {
                    2 -> {
                        //change of whole container
                        if (shadowContainer.data.isEmpty() || it.op == Op.CREATE) {
                            // The whole container arrives as one JSON map, read with the
                            // container's map type.
                            val map: Map<*, *> = gson.fromJson(it.serializedValue, shadowContainer.typeForDeserialWholeMap)
                            if (map.isNotEmpty())
                                log(docName, "patch on $containerName is a full container with ${map.size} values")
                            return@map ContainerPatch(it.op, map.toMap(), containerName)
                        } else {
                            throw RuntimeException("FAILED: can not apply patch to a whole container. The only supported operation on a whole container is CREATE")
                        }
                    }
                    3 -> {
                        //change in value
                        val valueKey = it.fields[2] as String
                        // The value is read as the container's element class.
                        val obj = gson.fromJson(it.serializedValue, shadowContainer.tClass)
                        ContainerPatch(it.op, obj, containerName, valueKey)
                    }
                    else -> {
                        if (it.fields.size >= 4) {
                            //value in value
                            val valueKey = it.fields[2] as String
                            // For ["", "tags", "id1", "color"], valueKey is "id1" and rest is
                            // ["color"], the path inside that value.
                            val rest = it.fields.drop(3)
                            val obj = PatchUtils.convertPatchValueToClass(shadowContainer.tClass, rest, it.serializedValue)
                            ContainerPatch(it.op, obj, containerName, valueKey, rest)
                        } else {
                            //unknown
                            logger.special(it.toString())
                            throw RuntimeException("can't understand partial patch")
                        }
                    }
                }
            }
        }
    }
}
