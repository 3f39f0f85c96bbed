/*
 * Exposes the repository segments through one shared top-level instance, repo, which getRepo also
 * returns. Each segment property builds a new segment object on every read, so Repository itself
 * keeps no state, and callers reach every segment through repo.
 */
package com.jalmetia.logic_myme.repository

import android.annotation.SuppressLint
import com.jalmetia.logic_myme.repository.segments.backup.RepositoryBackup
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryExternalTags
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryFaces
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryGroups
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryMeetings
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryPeople
import com.jalmetia.logic_myme.repository.segments.locations.RepositoryVisits
import com.jalmetia.logic_myme.repository.segments.swu.RepositorySoftwareUpgrade

/**
 * Repository class, giving access to the repository segments. Shared instance is repo
 */

@SuppressLint("StaticFieldLeak")
val repo = Repository()

/**
 * The shared instance repo, for callers that ask for it as a function.
 */
@JvmName("repoInstance")
fun getRepo(): Repository = repo

class Repository {

    /**
     * A custom getter with no backing field runs on each access, so two reads of repo.people give
     * two separate objects.
     */
    val people: RepositoryPeople get() = RepositoryPeople()

    val groups: RepositoryGroups get() = RepositoryGroups()

    val meetings: RepositoryMeetings get() = RepositoryMeetings()

    val faces: RepositoryFaces get() = RepositoryFaces()

    val external: RepositoryExternalTags get() = RepositoryExternalTags()

    val visits: RepositoryVisits get() = RepositoryVisits()

    val softwareUpgrade: RepositorySoftwareUpgrade get() = RepositorySoftwareUpgrade()

    val backup: RepositoryBackup get() = RepositoryBackup()

}
