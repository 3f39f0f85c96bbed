/*
 * Ranks contacts by face-to-face time within a fixed window, leaving out members of the excluded
 * groups. calculate runs a coroutine that gathers the ids of everyone in those groups and wraps
 * each remaining contact as a people-origin stream. It then sums the stream data from
 * F2FTimeDataProvider and posts the rows, longest first, to the inherited LiveData. Factory passes
 * the constructor arguments through ViewModelProvider.
 */
package com.jalmetia.myme.v6.activities.me.meStas.flattedStatistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zalvalin.Data.ChartsDataUtils
import com.zalvalin.Data.RedMachines.F2FTimeDataProvider
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.zalvalin.Data.TimeDataPoint
import com.jalmetia.logic_myme.repository.models.faces.MyMeContactWrapper
import com.jalmetia.logic_myme.repository.repo

import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class EveryoneFlattedStatisticsViewModel(private val excludeGroups: List<String>, private val startTime: Long, private val endTime: Long, bag: CompositeDisposable) : FlattedStatisticsViewModel(bag) {

    override fun calculate(contactsList: List<MyMeContactWrapper>) {

        // Runs off the main thread, so results go out with postValue rather than setValue; the job
        // is cancelled by a newer calculation or when the ViewModel is cleared.
        calculateJob?.cancel()
        calculateJob = GlobalScope.launch {
            // Everyone who belongs to one of the excluded groups is left out
            val excludeAsGroups: MutableSet<String> = mutableSetOf()
            for(excludeId in excludeGroups){
                // A group id missing from the repository, or a group whose people list is null, is
                // skipped rather than failing the calculation.
                val excludedGroup = repo.groups[excludeId]
                excludedGroup?.people(false)?.let {
                    excludeAsGroups.addAll(it.map { person -> person.id }.toList())
                }
            }

            val filteredList = contactsList.filter { person -> !excludeAsGroups.contains(person.id) }

            val streamableList = mutableListOf<StreamableWithOrigin>()
            filteredList.forEach { person -> streamableList.add(StreamableWithOrigin(StreamableDSOriginType.PEOPLE, person.id)) }
            val returnList: List<TimeDataPoint> = ChartsDataUtils.sumMergeDataPoints(F2FTimeDataProvider(streamableList, true).data(startTime, endTime))

            // Each data point's id is looked up in repo.people for the image and name, and its
            // yvalue is truncated to a Long, so 90.7 becomes 90.
            val newList = returnList.map { dataPoint -> ContactDurationData(dataPoint.id, repo.people[dataPoint.id].profileImage, repo.people[dataPoint.id].displayName, dataPoint.yvalue.toLong()) }
            // The isActive check stops a cancelled, outdated run from overwriting a newer result.
            // Sorting turns durations 30, 120 and 60 into 120, 60, 30.
            if (isActive) contactsDurationsLiveDataSorted.postValue(newList.sortedByDescending { contactData -> contactData.duration })
        }
    }

    class Factory(private val excludeGroups: List<String>, private val startTime: Long, private val endTime: Long, private val bag: CompositeDisposable) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // isAssignableFrom accepts this class or any supertype, such as ViewModel. Every other
            // requested class throws instead.
            if (modelClass.isAssignableFrom(EveryoneFlattedStatisticsViewModel::class.java)) {
                return EveryoneFlattedStatisticsViewModel(excludeGroups, startTime, endTime, bag) as T
            }

            throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, I only know how to create 'EveryoneFlattedStatisticsViewModel'!")
        }
    }
}
