package com.zalvalin.Data.RedMachines

import com.zalvalin.Data.ChartsDataAPI
import com.zalvalin.Data.ChartsDataUtils
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.zalvalin.Data.TimeDataPoint
import com.jalmetia.logic_myme.repository.repo

/**
 * Display details of interaction with other faces - displays groups and people.
 */
class F2FTimeDataProvider(streamables: List<StreamableWithOrigin>,
                          faceToFace: Boolean
) :
    ChartsDataAPI {

    private var allPeopleIds: Set<String> = setOf()
    private var peopleIds: Set<String>
    private val peopleByTags: MutableMap<String, Set<String>>

    init {
        peopleIds = streamables.filter { it.origin == StreamableDSOriginType.PEOPLE }.map { it.key }.toSet()
        peopleByTags = mutableMapOf()
        // get all people from tags
        val groupIds = streamables.filter { it.origin == StreamableDSOriginType.TAGS }.map { it.key }
        for (gid in groupIds) {
            val peopleInGroup = repo.groups[gid]?.people(false)?.map { it.id } ?: emptyList()
            allPeopleIds = allPeopleIds.union(peopleInGroup)
            peopleByTags[gid] = peopleInGroup.toSet()
        }

        // optionally treat the people from tags as individual data ids as well
        if (faceToFace) {
            // With faceToFace, group members become their own ids, so their faces map to the
            // person and tag series stay empty.
            peopleIds = peopleIds.union(allPeopleIds)
        }

        // add the directly specified people to all people
        allPeopleIds = allPeopleIds.union(peopleIds)
    }

    override fun data(start: Long, end: Long): List<TimeDataPoint> {
        // only select faces lying strictly inside the timeframe
        val all = repo.faces.all().values
            .filter {
                // Bounds are exclusive: with start 10000, a face at timestamp 10 (10000 ms) is
                // dropped.
                if(it.timestamp * 1000 <= start || (it.timestamp + it.duration) * 1000 >= end )
                    return@filter false
                return@filter true
            }
            .sortedBy { it.timestamp }
        val res = mutableMapOf<String, MutableList<TimeDataPoint>>()
        // Every tag and person gets a series even when no face matches it.
        for (pid in peopleByTags.keys) {
            res[pid] = mutableListOf()
        }

        for (pid in peopleIds) {
            res[pid] = mutableListOf()
        }

        // check containing data in tags/people,
        // and make sure we don't overlap timestamps -
        //  if people/tags have more than 1 person in them at the same time,
        //  only show one of them + do max of yvalue
        for (face in all) {
            // A face in several groups yields one point per group; a face matching nothing yields
            // none.
            val dataIds = faceIdToDataId(face.personId)
            for (dataid in dataIds) {
                val dp = TimeDataPoint((face.timestamp * 1000).toDouble(),
                    (face.duration * 1000).toDouble(),
                    labelForDataId(dataid),
                    dataid, colorForDataId(dataid))

                if (res[dataid]?.isEmpty() == false) {
                    // check overlap with previous
                    val last = res[dataid]?.last() ?: continue
                    // don't write over other data points
                    if( (dp.xtimestampMs - (last.xtimestampMs + last.yvalue) < 0)) {
                        last.yvalue = Math.max(last.yvalue, dp.xtimestampMs + dp.yvalue - last.xtimestampMs)
                    } else {
                        res[dataid]?.add(dp)
                    }
                } else {
                    res[dataid] = mutableListOf(dp)
                }
            }
        }
        val allPoints = mutableListOf<TimeDataPoint>()
        for (points in res) {
            allPoints.addAll(points.value)
        }
        return ChartsDataUtils.compress(allPoints)
    }

    private fun faceIdToDataId(faceId: String): List<String> {
        // people are their own data id
        if (peopleIds.contains(faceId)) {
            return listOf(faceId)
        }
        // not a direct person, so a group id
        val containingGroups = peopleByTags.filter { (_, people) -> people.contains(faceId) }
        return containingGroups.keys.toList()
    }


    private fun labelForDataId(id: String): String {
        // people are their own data id
        if (peopleIds.contains(id)) {
            return repo.people[id].displayName
        }
        // group name
        return repo.groups[id]?.name ?: ""
    }

    private fun colorForDataId(id: String): Int? {
        // person, no group color
        if (peopleIds.contains(id)) {
            // Person series carry a null color; only groups supply one.
            return null
        }
        // group
        return repo.groups[id]?.color
    }
}
