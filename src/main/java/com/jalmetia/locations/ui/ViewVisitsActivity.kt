/*
 * Screen that lists stored visits and starts sampling. onCreate loads stored visits into the
 * shared live data, then either asks for the missing location and storage permissions or
 * initialises SamplingLocationsLib at once. After the dialog returns, the library is initialised
 * whatever the user chose; the worker checks fine location itself before sampling. The list and
 * the title both follow the same LiveData, so a visit stored by VisitsProcessor updates them.
 */
package com.jalmetia.locations.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalmetia.locations.R
import com.jalmetia.locations.api.SamplingLocationsLib
import com.jalmetia.locations.data.ui.VisitsAdapter

class ViewVisitsActivity : AppCompatActivity() {

    /**
     * All four must already be granted for the request dialog to be skipped.
     */
    private val permissions = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_visits)
        VisitsLiveDataManager.instance.initData(this)

        setPermissions()
        setList()
    }

    private fun setPermissions() {
        if (needPermissions()) {
            ActivityCompat.requestPermissions(this, permissions, 10020)
        } else {
            SamplingLocationsLib.init(this, true)
        }
    }

    /**
     * Returns true at the first permission not granted, so one missing permission triggers a
     * request for the whole array.
     */
    private fun needPermissions(): Boolean {
        for (p: String in permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                return true
            }
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for every request code and result, including denials.
        SamplingLocationsLib.init(this, true)
    }

    private fun setList() {
        // The adapter and the title observer read the same LiveData instance from the singleton.
        val adapter = VisitsAdapter(VisitsLiveDataManager.instance.getVisitsLiveData(), this)
        val mRecyclerView = findViewById<RecyclerView>(R.id.recycler_visits)
        mRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        mRecyclerView.adapter = adapter

        // The observer is bound to this activity's lifecycle; null values are skipped, and three
        // stored visits show as "total visits: 3".
        VisitsLiveDataManager.instance.getVisitsLiveData().observe(this, Observer { visits ->
            if (visits != null)
                this@ViewVisitsActivity.title = "total visits: " + visits.size
        })
    }
}
