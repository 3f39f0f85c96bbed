package com.jalmetia.myme.v6.activities.people

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the people screen's currently selected tab index for observers.
 */
class PeopleActivityViewModel:ViewModel() {
    val pageSelectionLiveData = MutableLiveData<Int>()
}
