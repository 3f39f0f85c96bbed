package com.jalmetia.logic_myme.repository

/**
 * RepositorySegment, all the repository segments will implement this class so we could have some common API
 */
interface RepositorySegment<Model> {

    /**
     * get the object if exist in repository
     */
    operator fun get(id: String): Model? = null
}

/**
 * return list of model (person, group, visit etc) by IDs list
 */
fun <Model> RepositorySegment<Model>.getIds(ids: Collection<String>): Collection<Model> {
    // Ids with no match are skipped. Result order follows ids, and repeated ids give repeated
    // models.
    val models: MutableCollection<Model> = mutableListOf()
    for (id in ids) {
        val model = this[id]
        if (model != null) models.add(model)
    }
    return models.toList()
}
