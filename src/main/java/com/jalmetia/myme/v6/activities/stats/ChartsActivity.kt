/*
 * Hosts three chart lists, for week, month and year, as tabs over a ViewPager, and opens
 * ChartsFlowActivity to create a new chart. The ChartsViewModel is scoped to this activity. The
 * ChartsListFragment pages fetch it from the same activity, so they share one instance. Both the
 * menu's add action and any emission on newChartReqLiveData start the creation flow.
 */
package com.jalmetia.myme.v6.activities.stats

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.zalvalin.ChartTimeUnit
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.stats.chartsFlow.ChartsFlowActivity

import kotlinx.android.synthetic.main.activity_statistics.*

class ChartsActivity : MasterActivity() {

    lateinit var viewModel : ChartsViewModel

    override fun getActivityConfig(): ActivityConfig {
        return ActivityConfig.main("Charts")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        // Scoping the view model to the activity is what lets the pages, which ask
        // ViewModelProviders for the same activity, receive this instance.
        viewModel = ViewModelProviders.of(this).get(ChartsViewModel::class.java)

        setupViewPager()

        // Must follow setupViewPager, because the tabs are built from the adapter's page titles.
        tabs.setupWithViewPager(viewpager)

        // The emitted value is ignored, and every emission opens the flow. LiveData also delivers
        // a value it already holds to a newly attached observer, so that can launch it too, for
        // example after the activity is recreated.
        viewModel.newChartReqLiveData.observe(this, Observer {
                createNewChart()
        })
    }

    private fun setupViewPager() {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // The order of these calls sets both the page order and the tab order.
        adapter.addFragment(ChartsListFragment.newInstance(ChartTimeUnit.WEEK), "Week")
        adapter.addFragment(ChartsListFragment.newInstance(ChartTimeUnit.MONTH), "Month")
        adapter.addFragment(ChartsListFragment.newInstance(ChartTimeUnit.YEAR), "Year")
        viewpager.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_statistics, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_add_statistic -> {
                createNewChart()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Keeps two parallel lists in which fragment i has title i. addFragment is the only writer and
    // appends to both, so their lengths always match.
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    private fun createNewChart() {
        startActivity(Intent(this, ChartsFlowActivity::class.java))
    }

}
