/*
 * Runs a two-step group creation flow in one frame, showing the name fragment first and then the
 * members fragment. The activity and both fragments share one CreateTagViewModel scoped to this
 * activity: its onNextRequest carries the entered name to the members step, and onCompletion
 * closes the screen.
 */
package com.jalmetia.myme.v6.activities.editAddTag.createTag

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalmetia.myme.R
import com.jalmetia.myme.Utils
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity

class CreateTagActivity : MasterActivity() {

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.form("Create Group")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_tag)

        val model = ViewModelProviders.of(this).get(CreateTagViewModel::class.java)

        // Null values are ignored; a non-null name becomes the argument of the new members
        // fragment.
        model.onNextRequest.observe(this, Observer{
            if (it != null) {
                Utils.fragmentTransaction(
                    this,  CreateTagMembersFragment.newInstance(it),R.id.frame, false)
            }
        })

        model.onCompletion.observe(this, Observer {
            if (it != null) {
                finish()
            }
        })

        Utils.fragmentTransaction(this, CreateTagNameFragment(), R.id.frame, false)
    }
}
