/*
 * Reads group records from the faces database and hands them out wrapped as external tags, either
 * once or as a LiveData stream. A tag source is first mapped back to an owner through
 * ExternalTagSource.ownerSourceMap before querying. Importing inserts a new group in a database
 * session and reports the wrapped group only from the commit callback.
 */
package com.jalmetia.logic_myme.repository.segments.faces

import androidx.lifecycle.LiveData
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.extensions.toLiveData
import com.jalmetia.logic_myme.repository.RepositorySegment
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagInterface
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.logic_myme.repository.models.extensions.faces.NewInstances
import com.jalmetia.logic_myme.repository.models.faces.wrapAsExternalGroup
import com.jalmetia.syncDocs.faces.OwnerEnum
import io.reactivex.Observable

class RepositoryExternalTags : RepositorySegment<ExternalTagInterface> {
    /**
     * Null when no group has this id.
     */
    override fun get(id: String): ExternalTagInterface? = db.faces.groups[id]?.wrapAsExternalGroup()

    /**
     * Groups owned by anyone outside these five owners are left out.
     */
    fun all() : Map<String, ExternalTagInterface> = db.faces.groups.query.apply {
        where({ it.owner }) {
            isIn(*arrayOf(OwnerEnum.myme, OwnerEnum.facebook, OwnerEnum.google_drive, OwnerEnum.google_photos, OwnerEnum.linkedin))
        }
    }.returnAsMap.mapValues { (k, v) -> v.wrapAsExternalGroup() }

    fun getTagsAsLiveData(source: ExternalTagSource) : LiveData<out List<ExternalTagInterface>> =
            ExternalTagSource.ownerSourceMap.filterValues { it == source }.run {
                keys.firstOrNull().apply {
                    if (this == null) {
                        logger.error("owner and tag-source must both be registered in ExternalTagSource.ownerSourceMap! will try to continue anyway. but is dangerous.")
                    }
                }
                        ?.let { owner ->
                            db.faces.groups
                                    .query
                                    .apply {
                                        where({ it.owner }) {
                                            isEqualTo(owner)
                                        }
                                        // Sorted by how many contacts each group holds.
                                        sortByKey { it.contactIds.size }
                                    }
                        }
                        ?.returnAsObservableOfList
                        ?.map { it.map { it.wrapAsExternalGroup() } }
                        ?.toLiveData
                        ?: Observable.empty<List<ExternalTagInterface>>().toLiveData
            }

    fun importFromGoogleDrive(link: String, folderName: String, completion: ((ExternalTagInterface?) -> Unit)? = null) {
        // A group already stored with the same link stops the import, and completion receives null
        // rather than the existing tag.
        all().values.find { it.link == link }?.also { completion?.invoke(null); return }
        NewInstances.myMeGroupGoogleDrive(link, folderName).also {
            JalmetiaDatabase.session().apply {
                insert(db.faces.groups, it.id, it)
                // The callback is passed to commit, so the caller gets the new group from that
                // block and not right after the insert.
                commit {
                    completion?.invoke(it.wrapAsExternalGroup())
                }
            }
        }
    }
}
