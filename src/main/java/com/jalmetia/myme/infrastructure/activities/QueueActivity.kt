/*
 * Screen whose whole content is a QueueView built in code with this activity as its context. It
 * uses the details-style configuration titled "Ble Queue", and the view is set after
 * MasterActivity.onCreate has run.
 */
package com.jalmetia.myme.infrastructure.activities

import android.os.Bundle
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.queueview.QueueView

class QueueActivity : MasterActivity() {
    override fun getActivityConfig() = ActivityConfig.details("Ble Queue")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(QueueView(this))
    }
}
