/*
 * Hosts each screen inside one shared layout with a toolbar title and subtitle, a status
 * indicator, bottom navigation, a side drawer, a loading area and a banner. The subclass supplies
 * an ActivityConfig; onCreate stores it, builds the two navigation handlers, and then applies the
 * left toolbar button and the visibility of each part from it. Fragments can later swap the config
 * through updateConfig. The start-up order matters: setConfig and initHandlers must run before
 * setLeftBehavior and setDisplayedItems, because those read the lateinit fields. Rx subscriptions
 * are passed to disposedBy(bag).
 */
package com.jalmetia.myme.v6.activities.master

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.core.view.isVisible
import androidx.transition.TransitionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.jalmetia.app_banner.AppBannerData
import com.jalmetia.app_banner.AppBannerView
import com.jalmetia.app_banner.OnBannerAnimationListener
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.BuildConfig
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.JalmetiaDrawerLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_master.*

abstract class MasterActivity : JalmetiaActivity() {
    // Current screen configuration. Reading it before setConfig runs in onCreate throws.
    // updateConfig replaces it, and setHasStatusIndicator changes it in place.
    private lateinit var _activityConfig: ActivityConfig

    private lateinit var bottomNavigationHandler: BottomNavigationHandler
    private lateinit var drawerNavigationHandler: DrawerNavigationHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls the superclass directly because this class overrides setContentView to fill
        // content_container, and the master layout itself must become the window content.
        super.setContentView(R.layout.activity_master)

        setSupportActionBar(toolbar)
        // This must come before initHandlers and the calls below, which read _activityConfig, and
        // setDisplayedItems also needs both handlers.
        setConfig(getActivityConfig())
        initHandlers()

        initLoadingArea()
        setLeftBehavior()
        setDisplayedItems()
        // Goes through the overridden setTitle, so the text lands in the title_activity TextView.
        title = _activityConfig.title
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, which removes the same listener, so the banner tints the status bar
        // only while the screen is started.
        setBanner()
        // Runs on every onStart, so each start also adds a new badge subscription.
        setBottomNavigation()
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations turns off the transition animation when the activity
        // pauses.
        overridePendingTransition(0, 0)
    }

    override fun onStop() {
        super.onStop()
        findViewById<AppBannerView>(R.id.app_banner).removeDisplayListener(bannerUpdateDisplayListener)
    }

    abstract fun getActivityConfig(): ActivityConfig

    override fun setContentView(layoutResID: Int) {
        // All three overloads clear the container first, so it holds only the latest content.
        content_container.removeAllViews()
        LayoutInflater.from(this).inflate(layoutResID, content_container, true)
    }

    override fun setContentView(view: View?) {
        content_container.removeAllViews()
        content_container.addView(view)
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        content_container.removeAllViews()
        content_container.addView(view, params)
    }

    override fun setTitle(title: CharSequence?) { findViewById<TextView>(R.id.title_activity).text = title }
    override fun setTitle(titleId: Int) = setTitle(getText(titleId))

    // The subtitle takes the primary color when a click listener is given and black otherwise.
    // setDisplaySubtitle then hides it if the text is empty.
    fun setSubtitle(subtitle: CharSequence, listener: View.OnClickListener? = null) {
        val subtitleView = findViewById<TextView>(R.id.subtitle_activity)
        subtitleView.text = subtitle
        findViewById<TextView>(R.id.subtitle_activity).setTextColor(
            ContextCompat.getColor(
                this,
                if (listener != null) R.color.colorPrimary else R.color.black
            )
        )
        subtitleView.setOnClickListener(listener)
        setDisplaySubtitle()
    }

    fun setSubtitle(subtitleId: Int, listener: View.OnClickListener? = null) = setSubtitle(getText(subtitleId), listener)

    private fun setBanner() {
        findViewById<AppBannerView>(R.id.app_banner).addDisplayListener(bannerUpdateDisplayListener)
    }

    // Tints the status bar to follow the banner animation
    private val bannerUpdateDisplayListener = object : OnBannerAnimationListener {
        // On API 23 and above, passes white, the darker color of the new level and the animation
        // percentage to blendColors. Setting systemUiVisibility to 0 clears the light-status-bar
        // flag.
        override fun onUpdateAnimation(percentage: Float, newColorLevel: AppBannerData.ColorLevel) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val transitionColor = blendColors(Color.WHITE, ContextCompat.getColor(this@MasterActivity, newColorLevel.getDarker()), percentage)
                window.statusBarColor = transitionColor
                window.decorView.systemUiVisibility = 0
            }
        }

        // Restores a white status bar and sets the light-status-bar flag so the icons draw dark on
        // it.
        override fun onHide() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.statusBarColor = Color.WHITE
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    // An equal config returns early. The old config is kept so that the left button and the title
    // are reapplied only when they differ, while the item visibility is always refreshed.
    fun updateConfig(activityConfig: ActivityConfig) {
        if (activityConfig == _activityConfig)
            return

        val previousConfig = _activityConfig

        setConfig(activityConfig)

        if (activityConfig.leftBehaviorType != previousConfig.leftBehaviorType) {
            setLeftBehavior()
        }

        if (activityConfig.title != previousConfig.title) {
            setTitle(_activityConfig.title)
        }

        setDisplayedItems()
    }

    private fun setConfig(config: ActivityConfig) {
        _activityConfig = config
    }

    private fun setDisplaySubtitle() {
        val subtitleView = findViewById<TextView>(R.id.subtitle_activity)
        val subtitle = subtitleView.text
        // A null or empty subtitle gives GONE, so it takes no space in the toolbar.
        subtitleView.visibility = if (subtitle != null && subtitle.isNotEmpty()) View.VISIBLE else View.GONE
    }

    // No view is updated here; the change shows only the next time setDisplayedItems runs.
    fun setHasStatusIndicator(value: Boolean) {
        _activityConfig.hasStatusIndicator = value
    }

    fun setDisplayedItems() {
        status_indicator.isVisible = _activityConfig.hasStatusIndicator
        bottomNavigationHandler.display(_activityConfig.hasBottomNavigation)
        // The drawer is shown only for the DRAWER left behavior, so BACK, CANCEL and NONE hide it.
        drawerNavigationHandler.display(_activityConfig.leftBehaviorType == LeftBehaviorType.DRAWER)
        setDisplaySubtitle()
    }

    fun showTitle() {
        findViewById<TextView>(R.id.title_activity).visibility = View.VISIBLE
    }

    fun hideTitle() {
        findViewById<TextView>(R.id.title_activity).visibility = View.GONE
    }

    private fun initHandlers() {
        bottomNavigationHandler = BottomNavigationHandler(this, findViewById<View>(R.id.bottom_navigation_layout) as BottomNavigationView)

        // In release builds the target item is the first item of the base menu. Other builds
        // inflate the debug menu and take the first entry of its first item's submenu. Both get
        // the same content description.
        val sendEmailMenuItem = if (BuildConfig.BUILD_TYPE == "release") {
            findViewById<NavigationView>(R.id.drawer_navigation).inflateMenu(R.menu.base_drawer_navigation)
            findViewById<NavigationView>(R.id.drawer_navigation).menu.getItem(0)
        } else {
            findViewById<NavigationView>(R.id.drawer_navigation).inflateMenu(R.menu.debug_drawer_navigation)
            val debugMenu = findViewById<NavigationView>(R.id.drawer_navigation).menu.getItem(0)
            debugMenu.subMenu.getItem(0)
        }
        MenuItemCompat.setContentDescription(sendEmailMenuItem, "left_drawer:send_email")

        // The handler receives the bag and the lifecycle.
        drawerNavigationHandler = DrawerNavigationHandler(this, findViewById<JalmetiaDrawerLayout>(R.id.drawer_root), findViewById<NavigationView>(R.id.drawer_navigation), bag, lifecycle)
    }

    private fun initLoadingArea() {
        // If faces data is already ready, the loading area is hidden at once. Otherwise it stays
        // visible until isReadyRx emits on the main thread.
        if (db.faces.isReadyNow) {
            loading_area.visibility = View.GONE
        } else {
            loading_area.visibility = View.VISIBLE
            db.faces.isReadyRx
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    with(findViewById<ConstraintLayout>(R.id.root)) {
                        val newConstraints =
                            ConstraintSet().also {
                                // Cloning the current constraints keeps the rest of the layout
                                // unchanged and alters only the loading area's visibility.
                                it.clone(this)
                                it.setVisibility(loading_area.id, View.GONE)
                            }
                        // Starting the delayed transition before applyTo animates the loading area
                        // as it disappears.
                        TransitionManager.beginDelayedTransition(this)
                        newConstraints.applyTo(this)
                    }
                }.disposedBy(bag)
        }
    }

    private fun setBottomNavigation() {
        bottomNavigationHandler.start()

        // Maps each update to whether nextVersionState is set. distinctUntilChanged means the
        // Settings badge is added or removed only when that flag flips, for example false, true,
        // true gives one add.
        db.swu.dataRx
            .map { it.nextVersionState != null }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it) {
                    bottomNavigationHandler.addBadge(BottomNavigationItem.Settings)
                } else {
                    bottomNavigationHandler.removeBadge(BottomNavigationItem.Settings)
                }
            }.disposedBy(bag)
    }

    private fun setLeftBehavior() {
        supportActionBar?.apply {
            // DRAWER, BACK and CANCEL all enable the home button and differ only in icon and
            // content description. NONE disables the button.
            when (_activityConfig.leftBehaviorType) {
                LeftBehaviorType.DRAWER -> {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeAsUpIndicator(R.drawable.ic_hamburger_black)
                    setHomeActionContentDescription("support_action_bar:drawer_open_close")
                }
                LeftBehaviorType.BACK -> {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeAsUpIndicator(R.drawable.ic_back_black)
                    setHomeActionContentDescription("support_action_bar:back")
                }
                LeftBehaviorType.CANCEL -> {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeAsUpIndicator(R.drawable.ic_exit_black)
                    setHomeActionContentDescription("support_action_bar:exit")
                }
                LeftBehaviorType.NONE -> {
                    setDisplayHomeAsUpEnabled(false)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // For the home button, DRAWER toggles the drawer and BACK goes through onBackPressed, so
        // an open drawer closes first. CANCEL finishes the activity. The home case returns false
        // whatever the behavior.
        return when (item?.itemId) {
            android.R.id.home -> {
                when (_activityConfig.leftBehaviorType) {
                    LeftBehaviorType.DRAWER -> drawerNavigationHandler.toggle()
                    LeftBehaviorType.BACK -> onBackPressed()
                    LeftBehaviorType.CANCEL -> finish()
                    else -> { }
                }
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // The back key closes an open drawer instead of leaving the screen.
        if (drawerNavigationHandler.isOpen())
            drawerNavigationHandler.close()
        else
            super.onBackPressed()
    }
}
