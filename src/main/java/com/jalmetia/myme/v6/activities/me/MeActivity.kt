/*
 * Hosts the Me screen: it fills three containers with the stats, group-suggestion and
 * merging-suggestion fragments and launches the intents those fragments request. It owns the
 * activity-scoped MeViewModel, and fragments fetch that same instance through
 * ViewModelProviders.of(activity). A fragment posts IntentData to onIntentRequest, this activity
 * starts the intent, and successful results go back out through onIntentResult.
 */
package com.jalmetia.myme.v6.activities.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.logic_myme.db.DBActions
import com.jalmetia.logic_myme.db.dataClasses.IntentData
import com.jalmetia.logic_myme.db.dataClasses.IntentResult
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.me.meGroupsSuggestions.MeGroupSuggestionFragment
import com.jalmetia.myme.v6.activities.me.meMergingSuggestions.MeMergingSuggestionFragment
import com.jalmetia.myme.v6.activities.me.meStas.MeStasFragment

class MeActivity : MasterActivity() {

    override fun getActivityConfig() = ActivityConfig.main(title = "Me")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me)
        DBActions.initDefaultValuesIfNeeded(this)
        vm = ViewModelProviders.of(this).get(MeViewModel::class.java)
        // LiveData replays its latest value to any new observer, for example after the activity is
        // recreated. That is why a handled request is cleared to null.
        vm.onIntentRequest.observe(this, Observer<IntentData> { intentData ->
            if (intentData != null) {
                // consume the request so it is not handled again
                vm.onIntentRequest.postValue(null)
                val requestCode = intentData.requestCode
                // A request code selects startActivityForResult, so the answer comes back through
                // onActivityResult. Without one, the intent is started and no result is awaited.
                if (requestCode != null)
                    startActivityForResult(intentData.intent, requestCode.toInt())
                else startActivity(intentData.intent)
            }
        })
        setFragments()
    }

    private fun setFragments() {
        Utils.fragmentTransaction(this, MeStasFragment(), R.id.stas_container, false)
        Utils.fragmentTransaction(this, MeGroupSuggestionFragment(), R.id.me_group_suggestion_wrapper, false)
        Utils.fragmentTransaction(this, MeMergingSuggestionFragment(), R.id.me_merging_suggestion_fragment_wrapper, false)
    }

    /**
     * Assigned in onCreate; onActivityResult relies on it being set by then.
     */
    lateinit var vm: MeViewModel

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is forwarded; cancelled or other results are dropped here.
        if (resultCode == Activity.RESULT_OK)
            vm.onIntentResult.postValue(IntentResult(requestCode, resultCode, data))
    }

}
