/*
 * Drives the social flow as a step counter, advanced by integers pushed on
 * SocialRxEvents.nextScreen. subscribe attaches four subscriptions to the activity's bag: step
 * advances that build and show the next fragment, Wi-Fi state, the chosen social type, and loss of
 * the BLE connection. Step 1 turns into step 3 when Wi-Fi reports connected, and a step past 4
 * finishes the activity. The activity reads currentFragment and socialType back when building
 * fragments.
 */
package com.jalmetia.myme.v6.activities.social

import com.jalmetia.logic_common.BleLogic
import com.jalmetia.logic_common.wifi.WifiLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.myme.R
import com.zennotor.model.ARMWifiState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class SocialPresenter(val view: SocialActivity) {

    /**
     * Set only in subscribe, so unsubscribe before any subscribe throws on lateinit access.
     */
    private lateinit var bag : CompositeDisposable

    var currentFragment : Int = 0
        private set
    internal lateinit var socialType : String
    private var wifiConnection: Boolean = false

    /**
     * Listeners are attached before resetting to step 0, so the reopened menu can already send
     * events.
     */
    fun subscribe(bag: CompositeDisposable) {
        this.bag = bag
        listenToEvents()
        currentFragment = 0
        view.openInitialFragment()
    }

    /**
     * Clears the activity's bag, ending every subscription made in listenToEvents; the bag stays
     * usable for the next subscribe from onStart.
     */
    fun unsubscribe(){
        if(!bag.isDisposed)
            bag.clear()
    }

    private fun listenToEvents(){
        listenToNextScreenEvents()
        listenToWifiConnectivity()
        listenToSocialType()
        listenToMyMeConnection()
    }


    private fun listenToNextScreenEvents() {

        // Example: at step 0 an emitted 1 gives step 1, which becomes 3 if Wi-Fi is connected and
        // shows login. At step 4 an emitted 1 gives 5, which closes the activity and is filtered
        // out so no fragment is built.
        SocialRxEvents.instance.nextScreen
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext { next -> currentFragment += next }
                .doOnNext{calculateNextFragment()}
                .doOnNext { if(currentFragment > 4) view.closeSocial() } //out of scope
                .filter { currentFragment <= 4 }
                .map { view.getFragmentsMap() }
                .subscribe ( { fragment -> view.replaceFragment(fragment, R.id.social_container)} )
                .disposedBy(bag)
    }

    private fun listenToWifiConnectivity(){
        // distinctUntilChanged passes only state changes, so repeated equal states do not rewrite
        // the flag.
        WifiLogic.getInstance().rx().wifiState
                .distinctUntilChanged()
                .doOnNext { s -> wifiConnection = (s.state == ARMWifiState.StateEnum.connected) }
                .subscribe()
                .disposedBy(bag)
    }

    private fun listenToSocialType(){
        SocialRxEvents.instance.social.
                doOnNext { s -> socialType = s }.
                subscribe()
                .disposedBy(bag)


    }

    private fun listenToMyMeConnection(){
        // The first emitted value is skipped, so only later false values open the dialog. Each of
        // those opens one on the main thread.
        BleLogic.isBleConnectedRx()
                .skip(1)
                .observeOn(AndroidSchedulers.mainThread())
                .filter { isConnected -> !isConnected }
                .doOnNext { v -> view.openMyMeNotConnectedDialog()}
                .subscribe()
                .disposedBy(bag)
    }


    // the social wifi screen (1) is skipped to login (3) when wifi is already connected
    private fun calculateNextFragment() : Int{
        currentFragment = if (currentFragment == 1) socialWifiOrNextScreenShouldBeOpened() else currentFragment
        //out of scope
        if(currentFragment > 4) view.closeSocial()
        return currentFragment
    }


    /**
     * blockingFirst waits on the calling thread for a Wi-Fi state. When it is connected the result
     * is 3, otherwise the step stays 1.
     */
    private fun socialWifiOrNextScreenShouldBeOpened() : Int{
        val wifiState = WifiLogic.getInstance().rx().wifiState.blockingFirst()
        return if (wifiState.state == ARMWifiState.StateEnum.connected) 3 else currentFragment
    }

}
