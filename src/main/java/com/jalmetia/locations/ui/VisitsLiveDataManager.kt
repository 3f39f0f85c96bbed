/*
 * A single shared holder for the visits map as LiveData, through which storage updates reach the
 * UI. initData loads the stored visits, and updateVisits posts a new map from any thread.
 */
package com.jalmetia.locations.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.syroza.logger
import com.jalmetia.locations.data.Visit
import com.jalmetia.locations.helpers.LocationsSpManager

class VisitsLiveDataManager private constructor() {

    private val visitsLiveData = MutableLiveData<Map<String, Visit>>()

    fun initData(context: Context) {
        try {
            updateVisits(LocationsSpManager.getAllVisits(context))
        } catch (e: Exception) {
            // A failed read is logged, and the live data keeps its previous value.
            logger.error("error init data", e)
        }
    }

    fun getVisitsLiveData(): MutableLiveData<Map<String, Visit>> {
        return visitsLiveData
    }

    fun updateVisits(allVisits: Map<String, Visit>) {
        // postValue can be called off the main thread; observers get the value on the main thread,
        // and only the latest of several quick posts is delivered.
        visitsLiveData.postValue(allVisits)
    }

    companion object {
        val instance: VisitsLiveDataManager = VisitsLiveDataManager()
    }
}
