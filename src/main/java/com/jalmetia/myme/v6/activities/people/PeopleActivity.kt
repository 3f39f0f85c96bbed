/*
 * Hosts three people-related fragments in a swipeable pager that is kept in step with a tab bar,
 * and turns taps reported by the fragments' view models into navigation to other screens. Contacts
 * taps arrive through an Rx subscription, while group, create-group, import and unknown-face taps
 * arrive as LiveData values. Each value is reset to null before navigating. Selecting a tab moves
 * the pager. Selecting a page selects the matching tab and publishes the page index through this
 * activity's view model.
 */
package com.jalmetia.myme.v6.activities.people

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import com.google.android.material.tabs.TabLayout
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.interfaces.faces.ExternalTagSource
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.CustomSwipeViewPager
import com.jalmetia.myme.v6.activities.editAddTag.createTag.CreateTagActivity
import com.jalmetia.myme.v6.activities.external.ExternalTagActivity
import com.jalmetia.myme.v6.activities.master.ActivityConfig
import com.jalmetia.myme.v6.activities.master.MasterActivity
import com.jalmetia.myme.v6.activities.namePicker.NamePickerActivity
import com.jalmetia.myme.v6.activities.personView.recognized.PersonActivity
import com.jalmetia.myme.v6.activities.tagView.TagActivity

class PeopleActivity : MasterActivity() {
    override fun getActivityConfig() = ActivityConfig.main("People")

    /**
     * Fragment instances are created once and held in tab order, so array index, tab position and
     * pager page all refer to the same screen.
     */
    private val frags = arrayOf<Fragment>(
        PeopleContactsFragment(),
        PeopleGroupsFragment(),
        PeopleUnknownFragment()
    )
    private lateinit var viewModel: PeopleActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_people_tab)
        viewModel = ViewModelProviders.of(this)[PeopleActivityViewModel::class.java]

        //contacts
        val contactsFragmentViewModel =
            ViewModelProviders.of(this)[PeopleContactsFragmentViewModel::class.java]
        // The subscription is added to bag so it can be disposed with the activity instead of
        // outliving it.
        contactsFragmentViewModel.contactSelectedObservable.subscribe { personId ->
            startActivity(PersonActivity.createIntent(personId, this))
        }.disposedBy(bag)


        //groups
        val groupsFragmentViewModel =
            ViewModelProviders.of(this)[PeopleGroupsFragmentViewModel::class.java]
        groupsFragmentViewModel.tagTaps.observe(this, Observer { id ->
            if (id != null) {
                // LiveData redelivers its latest value to an observer that becomes active again,
                // for example after returning from the started screen. Clearing the value means a
                // tap opens its screen once, and the null check ignores the cleared value when it
                // arrives.
                groupsFragmentViewModel.tagTaps.postValue(null)
                startActivity(TagActivity.createIntent(id, this))
            }
        })
        groupsFragmentViewModel.createGroupTaps.observe(this, Observer { id ->
            if (id != null) {
                groupsFragmentViewModel.createGroupTaps.postValue(null)
                startCreateTagActivity()
            }
        })
        groupsFragmentViewModel.importContactsTaps.observe(this, Observer { id ->
            if (id != null) {
                groupsFragmentViewModel.importContactsTaps.postValue(null)
                startActivity(ExternalTagActivity.createIntent(ExternalTagSource.GoogleDrive, this))
            }
        })


        //unknown
        val unknownFragmentViewModel =
            ViewModelProviders.of(this)[PeopleUnknownFragmentViewModel::class.java]
        unknownFragmentViewModel.unknownTaps.observe(this, Observer { face ->
            if (face != null) {
                unknownFragmentViewModel.unknownTaps.postValue(null)
                startActivity(NamePickerActivity.createIntent(this, face))
            }
        })

        val tabLayout = findViewById<TabLayout>(R.id.people_tabLayout)
        // Only onTabSelected matters here: it moves the pager to the tapped tab's position, and
        // reselecting the current tab does nothing.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { switchFragments(it.position) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
        })


        mPagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        mPager = findViewById<View>(R.id.pepole_tab_fragment) as CustomSwipeViewPager
        mPager.adapter = mPagerAdapter
        // Scroll callbacks are overridden to do nothing; only page selection syncs the tabs
        mPager.addOnPageChangeListener(object :
            TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.people_tabLayout)) {
            // Keeps the tab bar in step with swipes and shares the new index so other observers of
            // the activity view model can react to page changes.
            override fun onPageSelected(position: Int) {
                val tab = findViewById<TabLayout>(R.id.people_tabLayout).getTabAt(position)
                tab?.select()
                viewModel.pageSelectionLiveData.postValue(position)
            }

            override fun onPageScrollStateChanged(state: Int) = Unit

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
        })

        // Starts the screen on the first tab, the contacts list.
        findViewById<TabLayout>(R.id.people_tabLayout).getTabAt(0)?.select()
    }

    private fun switchFragments(pos: Int) {
        mPager.currentItem = pos
    }

    private fun startCreateTagActivity() {
        startActivity(Intent(this, CreateTagActivity::class.java))
    }

    private lateinit var mPagerAdapter: PagerAdapter
    private lateinit var mPager: CustomSwipeViewPager

    /**
     * getItem hands back the prebuilt instances from frags, so the page count is always the array
     * size (three) rather than a fixed number.
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return frags.size
        }

        override fun getItem(position: Int): Fragment {
            return frags[position]
        }
    }

}
