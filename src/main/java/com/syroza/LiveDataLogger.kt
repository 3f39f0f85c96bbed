package com.syroza

import androidx.lifecycle.MutableLiveData
import com.syroza.Logging.Logger
import com.syroza.Logging.Record

open class LiveDataLogger : Logger {
    val liveData = MutableLiveData<List<Record>>()
    // the list posted last: postValue is asynchronous, so liveData.value misses records logged in a row
    private var records: List<Record> = ArrayList()
    init {
        liveData.postValue(ArrayList())
    }

    override fun log(record: Record) {
        records.let {
            val arrayList = it.toMutableList()
            arrayList.add(record)
            // Keeps at most 500 records and drops the oldest one when the limit is exceeded.
            val maxSize = 500
            if (arrayList.size > maxSize) {
                arrayList.removeAt(0)
            }
            records = arrayList
            liveData.postValue(arrayList)
        }
    }
}
