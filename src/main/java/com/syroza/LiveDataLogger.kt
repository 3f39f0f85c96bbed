package com.syroza

import androidx.lifecycle.MutableLiveData
import com.syroza.Logging.Logger
import com.syroza.Logging.Record

open class LiveDataLogger : Logger {
    val liveData = MutableLiveData<List<Record>>()
    init {
        // postValue is asynchronous. Records logged while value is still null are skipped.
        liveData.postValue(ArrayList())
    }

    override fun log(record: Record) {
        liveData.value?.let {
            val arrayList = it.toMutableList()
            arrayList.add(record)
            // Keeps at most 500 records and drops the oldest one when the limit is exceeded.
            val maxSize = 500
            if (arrayList.size > maxSize) {
                arrayList.removeAt(0)
            }
            liveData.postValue(arrayList)
        }
    }
}
