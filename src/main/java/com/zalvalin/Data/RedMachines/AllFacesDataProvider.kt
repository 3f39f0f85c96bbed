/*
 * Builds chart points from face records in a time frame, dropping those whose person id was passed
 * as untracked, and labels every point with one shared EveryoneTag name, id and color. Points are
 * sorted by time, then passed to ChartsDataUtils.compressListSameId.
 */
package com.zalvalin.Data.RedMachines

import com.zalvalin.Data.ChartsDataAPI
import com.zalvalin.Data.ChartsDataUtils
import com.zalvalin.Data.TimeDataPoint
import com.jalmetia.logic_myme.repository.models.faces.EveryoneTag
import com.jalmetia.logic_myme.repository.repo

class AllFacesDataProvider(untrackedPeople: Set<String>? = null): ChartsDataAPI {
    private val filterPeopleIds: MutableSet<String> = mutableSetOf()

    init {
        if (untrackedPeople != null) {
            filterPeopleIds.addAll(untrackedPeople)
        }
    }

    override fun data(start: Long, end: Long): List<TimeDataPoint> {
        val unknownGroup = EveryoneTag()
        // A null constructor argument leaves the set empty, so nothing is filtered out.
        val all = repo.faces.allInTimeFrame(start, end).filter { filterPeopleIds.contains(it.personId) == false }
        return all.sortedBy { it.timestamp * 1000}.map {
            TimeDataPoint((it.timestamp * 1000).toDouble(),
                (it.duration * 1000).toDouble(),
                unknownGroup.name,
                unknownGroup.id,
                unknownGroup.color)
        }.let {
            ChartsDataUtils.compressListSameId(it)
        }
    }
}
