/*
 * Computes per-person durations for the members of one group between startTime and endTime and
 * publishes them, sorted from highest to lowest, to contactsDurationsLiveDataSorted. The base
 * class calls calculate on each contacts emission. Each call cancels the previous job and starts a
 * coroutine that builds one PEOPLE source per member. It sums the provider's data points, looks up
 * each point's id in repo.people and posts the sorted rows. Factory lets ViewModelProvider build
 * this ViewModel with the group, the time range and the disposable bag.
 */
package com.jalmetia.myme.v6.activities.me.meStas.flattedStatistics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalvalin.Data.ChartsDataUtils
import com.zalvalin.Data.RedMachines.F2FTimeDataProvider
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.zalvalin.Data.TimeDataPoint
import com.jalmetia.logic_myme.repository.interfaces.faces.GroupInterface
import com.jalmetia.logic_myme.repository.models.faces.MyMeContactWrapper
import com.jalmetia.logic_myme.repository.repo
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GroupFlattedStatisticsViewModel(
    val group: GroupInterface,
    private val startTime: Long,
    private val endTime: Long,
    bag: CompositeDisposable
) : FlattedStatisticsViewModel(bag) {

    override fun calculate(contactsList: List<MyMeContactWrapper>) {
        // Cancellation is cooperative, so an older job keeps running until it reaches the isActive
        // check below and then drops its result.
        calculateJob?.cancel()
        // The GlobalScope job is not tied to this ViewModel; only the cancel in onCleared or the
        // next calculate call stops it.
        calculateJob = GlobalScope.launch {
            val sourceList : List<StreamableWithOrigin> =
                group.people(false).map {
                    StreamableWithOrigin(StreamableDSOriginType.PEOPLE, it.id)
                }
            val provider =  F2FTimeDataProvider(sourceList, true)

            val data : Iterable<TimeDataPoint> =
                ChartsDataUtils.sumMergeDataPoints(provider.data(startTime, endTime))

            data.map {
                val person = repo.people.get(it.id)
                // The point's yvalue is truncated to a whole Long, so 90.7 becomes 90.
                ContactDurationData(it.id, person.profileImage, person.displayName, it.yvalue.toLong()) }
                .sortedByDescending { it.duration }
                .let { // Sort from highest to lowest [F2F durations]
                    // Posting only while active keeps a cancelled, stale calculation from
                    // overwriting a newer list; postValue hands the value to the main thread.
                    if (isActive) contactsDurationsLiveDataSorted.postValue(it)
                }
        }
    }

    class Factory(
        private val group: GroupInterface,
        private val startTime: Long,
        private val endTime: Long,
        private val bag: CompositeDisposable
    )
        : ViewModelProvider.Factory {
        /**
         * A request for GroupFlattedStatisticsViewModel itself, or for one of its supertypes,
         * passes this check.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(GroupFlattedStatisticsViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return GroupFlattedStatisticsViewModel(group, startTime, endTime, bag) as T
            }
            // Any other requested class, such as an unrelated ViewModel, fails here instead of
            // returning a wrongly typed object.
            throw RuntimeException("Can't create viewModel of type " +
                    "${modelClass.simpleName}, I only know how to create " +
                    "'FlattedStatisticsViewModel'!")
        }
    }
}
