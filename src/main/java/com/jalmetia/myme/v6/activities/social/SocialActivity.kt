/*
 * Runs a social setup flow in one container, swapping fragments as the presenter moves a numeric
 * step from 0 to 4. onCreate creates the presenter and shows the menu. onStart has the presenter
 * subscribe with the activity's bag, and onStop clears those subscriptions. Each subscribe resets
 * the flow to the menu. The presenter calls back into getFragmentsMap to build the fragment for
 * the current step, and into replaceFragment to show it. Pressing back or losing the device
 * connection finishes the activity.
 */
package com.jalmetia.myme.v6.activities.social

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.jalmetia.myme.JalmetiaActivity
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.v6.activities.social.socialAdded.SocialAddedFragment
import com.jalmetia.myme.v6.activities.social.socialLogin.SocialLoginFragment
import com.jalmetia.myme.v6.activities.social.socialMenu.SocialMenuFragment
import com.jalmetia.myme.v6.activities.social.socialWifi.SocialWifiFragment
import com.jalmetia.myme.v6.activities.wifi.setup.SetupWifiFragment

class SocialActivity : JalmetiaActivity() {

    companion object

    /**
     * Assigned in onCreate, which the lifecycle runs before onStart and onStop use it.
     */
    private lateinit var presenter : SocialPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social)

        presenter = SocialPresenter(this)

        openInitialFragment()
    }

    override fun onStart() {
        super.onStart()
        presenter.subscribe(bag)
    }

    override fun onStop() {
        super.onStop()
        presenter.unsubscribe()
    }

    internal fun openInitialFragment(){
        startMenuFragment()
    }

    private fun startMenuFragment(){
        replaceFragmentSafely(SocialMenuFragment(), false, R.id.social_container)
    }

    internal fun replaceFragment(fragment: Fragment, id: Int){
        replaceFragmentSafely(fragment, false, id)
    }

    // states: 0 menu, 1 social wifi, 2 wifi setup, 3 login, 4 added
    internal fun getFragmentsMap() : Fragment {
        // With step 3, this returns a SocialLoginFragment carrying the social type. Any value
        // outside 0 to 4 falls back to the menu.
        return when (presenter.currentFragment){
            0 -> SocialMenuFragment()
            1 -> addSocialExtraToFragment(SocialWifiFragment())
            2 -> SetupWifiFragment()
            3 -> addSocialExtraToFragment(SocialLoginFragment())
            4 -> addSocialExtraToFragment(SocialAddedFragment())
            else -> SocialMenuFragment()
        }
    }

    /**
     * Reads the presenter's lateinit socialType, so a social event must have arrived before steps
     * 1, 3 or 4 are built. Assigning the new bundle replaces any arguments the fragment already
     * had.
     */
    private fun addSocialExtraToFragment(fragment: Fragment) : Fragment {
        val bundle = Bundle()
        bundle.putString("social type", presenter.socialType)
        fragment.arguments = bundle
        return fragment
    }


    /**
     * The dialog's only action closes the whole flow instead of returning to a step.
     */
    fun openMyMeNotConnectedDialog(){
        Dialogs.showNeutralDialog(this,
                lifecycle,
                "Something went wrong",
                "Lost connection with MyMe. Connect to MyMe and try again.",
                {-> closeSocial()})
    }

    internal fun closeSocial(){
        finish()
    }

    /**
     * Back does not step to the previous screen; it ends the flow.
     */
    override fun onBackPressed() {
        closeSocial()
    }

}
