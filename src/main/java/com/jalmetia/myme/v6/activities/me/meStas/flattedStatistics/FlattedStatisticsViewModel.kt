package com.jalmetia.myme.v6.activities.me.meStas.flattedStatistics

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.models.faces.MyMeContactWrapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job

abstract class FlattedStatisticsViewModel(bag: CompositeDisposable) : ViewModel() {

    protected abstract fun calculate(contactsList: List<MyMeContactWrapper>)

    val contactsDurationsLiveDataSorted = MutableLiveData<List<ContactDurationData>>()

    /** The running calculation: a newer one cancels it, and so does clearing this ViewModel. */
    protected var calculateJob: Job? = null

    override fun onCleared() {
        calculateJob?.cancel()
        super.onCleared()
    }

    /**
     * Every contacts emission triggers a full recalculation. It is handed to the main thread, where
     * this ViewModel is built, so the first one runs once the subclass has set its own fields. The
     * subscription lasts until the passed-in bag is disposed, not until this ViewModel is cleared.
     */
    init {
        repo.people.contactsObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { contactsList ->
                calculate(contactsList)
            }
            .subscribe().disposedBy(bag)
    }

}
