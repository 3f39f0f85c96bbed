/*
 * Connects a BottomNavigationView to the app's five top-level activities. On construction it
 * checks the tab stored in a file-level variable and installs a listener that relaunches the
 * chosen activity as a fresh task. start() works out the tab from the hosting activity's class,
 * stores it and checks it again, so the stored tab carries over between handler instances. Badges
 * are inflated into an item view found by using the menu item's order as the child index.
 */
package com.jalmetia.myme.v6.activities.master

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalmetia.myme.R
import com.jalmetia.myme.v6.activities.calendar.CalenderActivity
import com.jalmetia.myme.v6.activities.me.MeActivity
import com.jalmetia.myme.v6.activities.people.PeopleActivity
import com.jalmetia.myme.v6.activities.settings.SettingsActivity
import com.jalmetia.myme.v6.activities.stats.ChartsActivity

class BottomNavigationHandler(val context : Context, val navigationView : BottomNavigationView) {
    /**
     * The individual item views are children of this first child, which addBadge and removeBadge
     * index into.
     */
    private val navigationMenuView = navigationView.getChildAt(0) as BottomNavigationMenuView

    init {
        // Runs before start(), so it checks the tab stored by an earlier handler, or Me if none
        // has been stored.
        selectBottomNavigationBarItem()
        navigationView.setOnNavigationItemSelectedListener( object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem) : Boolean {
                val i = when (item.itemId) {
                    // NEW_TASK with CLEAR_TASK removes the existing task, so the chosen activity
                    // becomes the only one in it.
                    R.id.action_calendar -> Intent(context, CalenderActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    R.id.action_me -> Intent(context, MeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    R.id.action_people -> Intent(context, PeopleActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    R.id.action_settings -> Intent(context, SettingsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    R.id.action_statistics -> Intent(context, ChartsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    else -> Intent(context, MeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                // The launch is posted 120 ms later on the view's queue rather than run inside the
                // listener.
                navigationView.postDelayed({context.startActivity(i)}, 120)
                // Returning true lets the view show the tapped item as selected.
                return true
            }
        })
    }

    fun start() {
        updateCurrentNavigation()
    }

    /**
     * GONE also removes the bar from layout, rather than only hiding it.
     */
    fun display(visible : Boolean) {
        navigationView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun selectBottomNavigationBarItem() {
        val menu = navigationView.menu
        // Stops at the first match; ids without a mapping give null and can never equal the stored
        // tab.
        for (i in 0..(menu.size() - 1)) {
            val menuItem = menu.getItem(i)
            if (getNavigationItemById(menuItem.itemId) == currentNavigationItemId) {
                menuItem.isChecked = true
                break
            }
        }
    }

    fun addBadge(item : BottomNavigationItem) {
        // The nullable cast means an index with no child view adds nothing.
        val itemView = navigationMenuView.getChildAt(getBottomNavigationIndex(item)) as BottomNavigationItemView?

        // Inflate the badge only when the item view exists
        if (itemView != null) {
            val badge = LayoutInflater.from(this.context).inflate(R.layout.view_small_notification_badge, navigationMenuView, false)
            // removeBadge finds the badge by this tag, so both methods must use the same value.
            badge.tag = "badge"
            // Each call adds another badge; removeBadge removes only the first view carrying the
            // tag.
            itemView.addView(badge)
        }
    }

    fun removeBadge(item: BottomNavigationItem) {
        val itemView = navigationMenuView.getChildAt(getBottomNavigationIndex(item)) as BottomNavigationItemView
        itemView.removeView(itemView.findViewWithTag("badge"))
    }

    /**
     * Inverse of getIdByNavigationItem; an unknown id gives null.
     */
    private fun getNavigationItemById(id : Int) : BottomNavigationItem? {
        return when (id) {
            R.id.action_calendar -> BottomNavigationItem.Calendar
            R.id.action_people -> BottomNavigationItem.People
            R.id.action_me -> BottomNavigationItem.Me
            R.id.action_statistics -> BottomNavigationItem.Statistics
            R.id.action_settings -> BottomNavigationItem.Settings
            else -> null
        }
    }

    private fun getIdByNavigationItem(item: BottomNavigationItem) : Int {
        // The when is exhaustive over the enum, so a new constant needs a case here.
        return when (item) {
            BottomNavigationItem.Calendar -> R.id.action_calendar
            BottomNavigationItem.People -> R.id.action_people
            BottomNavigationItem.Me -> R.id.action_me
            BottomNavigationItem.Statistics -> R.id.action_statistics
            BottomNavigationItem.Settings -> R.id.action_settings
        }
    }

    /**
     * Any other context leaves the stored tab and the check unchanged.
     */
    private fun updateCurrentNavigation() {
        val item =
            when {
            context is CalenderActivity -> BottomNavigationItem.Calendar
            context is PeopleActivity -> BottomNavigationItem.People
            context is MeActivity -> BottomNavigationItem.Me
            context is ChartsActivity -> BottomNavigationItem.Statistics
            context is SettingsActivity -> BottomNavigationItem.Settings
            else -> null
        }
        if (item != null) {
            currentNavigationItemId = item
            selectBottomNavigationBarItem()
        }
    }

    private fun getBottomNavigationIndex(item : BottomNavigationItem) : Int {
        val id = getIdByNavigationItem(item)
        // Assumes each item's order equals its position among the menu view's children, e.g. order
        // 2 is child 2.
        return navigationView.menu.findItem(id).order
    }
}

/**
 * Shared by every handler in the process, so a newly created screen starts with the previously
 * selected tab.
 */
private var currentNavigationItemId = BottomNavigationItem.Me
