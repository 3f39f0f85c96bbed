/*
 * Shared per-activity channels: fragments post intents they want launched on onIntentRequest, and
 * MeActivity posts successful activity results on onIntentResult.
 */
package com.jalmetia.myme.v6.activities.me

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalmetia.logic_myme.db.dataClasses.IntentData
import com.jalmetia.logic_myme.db.dataClasses.IntentResult

class MeViewModel : ViewModel() {

    companion object {
        val SELECTED_TAG_ID_KEY = "selcted_tag_id"
        val AVAILBLE_GROUPS_KEYS = "available_groups"
    }

    val onIntentRequest: MutableLiveData<IntentData> = MutableLiveData()
    val onIntentResult: MutableLiveData<IntentResult> = MutableLiveData()

}
