/*
 * Lists nearby Wi-Fi networks for the device and lets the user connect to them or forget them.
 * WifiLogic supplies scan results and the current Wi-Fi state. These are merged on a background
 * thread into a sorted list for the adapter, and the pull-to-refresh spinner and the error dialogs
 * follow the same scan stream. Every Rx subscription is made in onStart and held in bag, which
 * onStop clears, so each start re-subscribes from scratch. Taps on the list open a dialog whose
 * buttons depend on the tapped network's connecting state, and the result dialogs can advance
 * onboarding, which happens at most once.
 */
package com.jalmetia.myme.v6.activities.wifi.setup

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.syroza.logger
import com.jalmetia.logic_common.wifi.WifiActions
import com.jalmetia.logic_common.wifi.WifiLogic
import com.jalmetia.logic_common.wifi.WifiRx
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.myme.R
import com.jalmetia.myme.customViews.Dialogs
import com.jalmetia.myme.customViews.addOnShowListener
import com.jalmetia.myme.v6.activities.onboarding.OnboardingRxEvents
import com.jalmetia.myme.v6.activities.social.SocialRxEvents
import com.jalmetia.myme.v6.activities.wifi.setup.WiFiNetwork.State.CONNECTED
import com.jalmetia.myme.v6.activities.wifi.setup.WiFiNetwork.State.IDLE
import com.jalmetia.myme.v6.activities.wifi.setup.WiFiNetwork.State.KNOWN_IDLE
import com.zennotor.model.ARMWifiScanResultEventResults
import com.zennotor.model.ARMWifiState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.dialog_connect_wifi.view.*
import kotlinx.android.synthetic.main.fragment_wifi.view.*
import java.util.concurrent.atomic.AtomicBoolean

class SetupWifiFragment : Fragment() {

    /**
     * Holds subscriptions from onStart and from dialog button handlers. clear() drops them but
     * leaves the bag reusable, so a connect or forget request still running at onStop loses its
     * result callbacks.
     */
    val bag = CompositeDisposable()
    val adapter = WiFiNetworksListAdapter()

    /**
     * Shared by the skip button and the connected-success dialog, so the onboarding nextScreen
     * event fires at most once for this fragment instance.
     */
    private val didGoToNextScreen = AtomicBoolean(false)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wifi, container, false)
    }

    /**
     * Runs after onCreateView, so requireView() in these helpers has a view; all three re-register
     * on every start because onStop tears them down.
     */
    override fun onStart() {
        super.onStart()

        val rx = WifiLogic.getInstance().rx()
        val actions = WifiLogic.getInstance().actions()

        listen(rx)
        initViews(rx)
        initUiGesturesListeners(actions)

    }

    override fun onStop() {
        super.onStop()
        bag.clear()
        // A LiveData observer registered with this owner survives onStop, so without this each
        // restart would add another observer and one tap would open several dialogs.
        adapter.taps.removeObservers(this)
    }

    private fun listen(rx: WifiRx) {
        // Only scan events carrying an error reach the dialog, and each such event shows one.
        rx.scanResults.filter { it.error != null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showScanErrorDialog()
                }
                .disposedBy(bag)
    }

    private fun initViews(rx: WifiRx) {
        requireView().wifi_networks_list.adapter = adapter
        requireView().wifi_networks_list.isNestedScrollingEnabled = true
        requireView().wifi_networks_list.layoutManager = LinearLayoutManager(requireContext())

        // startWith(false) sets the spinner refreshing as soon as the fragment starts; the first
        // scan event of any kind, including an error, maps to true and stops it.
        rx.scanResults
                .map { true }
                .startWith(false)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { isNetworksEmpty ->
                    requireView().top_pull_to_refresh.isRefreshing = !isNetworksEmpty
                }
                .subscribe()
                .disposedBy(bag)

        // Emits only after both streams have produced a value, then again whenever either changes.
        // Scan events with null results are filtered out, so an error scan leaves the last list on
        // screen.
        Observables.combineLatest(
                rx.scanResults.filter { it.results != null }.map { it.results!! }, //Networks
                rx.wifiState //Wifi state
        )
                .observeOn(Schedulers.computation())
                .map { (networks, wifiState) ->
                    val ssidConnecting = if (wifiState.state == ARMWifiState.StateEnum.connecting) wifiState.ssid else null
                    val ssidConnected = if (wifiState.state == ARMWifiState.StateEnum.connected) wifiState.ssid else null
                    // A null ssid never matches, so unnamed networks are not shown as connecting or connected.
                    // Sorted by state priority first, then by strength descending: at equal
                    // priority, strength 60 comes before 40.
                    networks
                            .map {
                                WiFiNetwork(
                                        ssid = it.ssid,
                                        encrypted = it.encryption,
                                        strength = it.strength.toBigInteger().toInt(),
                                        connectingState = when {
                                            // Only one of ssidConnecting or ssidConnected can be
                                            // non-null, because both come from the same single
                                            // state. Known networks fall to KNOWN_IDLE only when
                                            // they are neither connecting nor connected.
                                            ssidConnecting != null && ssidConnecting == it.ssid -> WiFiNetwork.State.CONNECTING
                                            ssidConnected != null && ssidConnected == it.ssid -> WiFiNetwork.State.CONNECTED
                                            it.isKnown -> WiFiNetwork.State.KNOWN_IDLE
                                            else -> WiFiNetwork.State.IDLE })
                            }
                            .sortedWith(
                                    compareBy<WiFiNetwork>({ it.connectingState.sortPriority }, { -it.strength }))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { wifiList ->
                    adapter.notifyNewNetworks(wifiList)
                    // The section title is hidden when the merged list has no networks.
                    requireView().available_networks_title.visibility = if (wifiList.isNotEmpty()) View.VISIBLE else View.GONE
                }
                .subscribe()
                .disposedBy(bag)
        // The skip button only appears while onboarding is not yet passed.
        requireView().skip.visibility = if (OnboardingLogic.isOnboardingPassed()) View.GONE else View.VISIBLE

    }

    private fun initUiGesturesListeners(actions: WifiActions) {
        requireView().skip.setOnClickListener {
            goToNextScreenIfOnboarding()
            // Skip hides itself even when onboarding is already passed and nothing is emitted.
            requireView().skip.visibility = View.GONE
        }
        requireView().forget_all.setOnClickListener {
            Dialogs.showConfirmationDialog(requireContext(),
                    lifecycle,
                    title = "Forget all networks?",
                    confirmButtonColor = R.color.red,
                    confirm = {
                        actions.forgetAllNetworks()
                    })
        }
        // Only requests a scan; the spinner is stopped by the scanResults subscription in
        // initViews when the next scan event arrives.
        requireView().top_pull_to_refresh.setOnRefreshListener {
            actions.scan()
        }
        adapter.taps.observe(this, Observer {
            // Null values from the taps LiveData are ignored.
            if (it == null) return@Observer
            showWifiNetworkDialog(it, actions)
        })
    }

    /**
     * IDLE and KNOWN_IDLE get the connect layout with a password field, and CONNECTED gets a
     * title, a message and Forget. Any other state, such as CONNECTING, gets only Cancel. A
     * network without an ssid gets no dialog, only a warning log.
     */
    private fun showWifiNetworkDialog(wifiNetwork : WiFiNetwork, actions : WifiActions) {
        val builder = AlertDialog.Builder(requireContext())
        wifiNetwork.ssid?.let { ssid ->
            val dialogLayout = layoutInflater.inflate(R.layout.dialog_connect_wifi, null)
            when (wifiNetwork.connectingState) {
                IDLE, KNOWN_IDLE -> {
                    builder.setView(dialogLayout)
                    dialogLayout.network_name.text = ssid
                    builder.setPositiveButton("Connect") { dialog: DialogInterface, _: Int ->
                        val password = dialogLayout.password_input?.text?.toString()
                        // password is null if the input view is absent. The failure or success
                        // dialog is shown on the main thread, but only if the fragment has not
                        // stopped first.
                        actions.connectToSSID(ssid, password)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(onError = {showConnectionFailedDialog(ssid)}, onComplete = {showConnectedSuccessDialog()})
                                .disposedBy(bag)
                        dialog.dismiss()
                    }
                }
                CONNECTED ->
                    builder.run {
                        setTitle(ssid)
                        // Inside the CONNECTED branch this condition is always true, so the
                        // message always reads "State: Connected".
                        setMessage("State: ${if (wifiNetwork.connectingState ==CONNECTED) "Connected" else "Idle"}")
                        setPositiveButton("Forget") { dialog: DialogInterface, _: Int ->
                            actions.forgetSSID(ssid)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnComplete {
                                        // The adapter drops the network locally on completion
                                        // instead of waiting for the next scan to omit it.
                                        adapter.forgetNetwork(ssid)
                                    }
                                    .subscribe()
                                    .disposedBy(bag)
                            dialog.dismiss()
                        }
                        Unit
                    }
                else -> {}
            }
            builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }


            // The password field is hidden only for plain IDLE open networks; a KNOWN_IDLE open
            // network still shows it.
            if (wifiNetwork.connectingState == IDLE &&
                    wifiNetwork.encrypted == ARMWifiScanResultEventResults.EncryptionEnum.not_encrypted) {

                dialogLayout.findViewById<EditText>(R.id.password_input)?.visibility = View.GONE

            }

            // Content descriptions are set in the show listener because AlertDialog creates its
            // buttons only when the dialog is shown, and getButton returns null before that.
            val alertDialog = builder.create().apply {
                addOnShowListener {
                    getButton(DialogInterface.BUTTON_POSITIVE).apply {
                        contentDescription = if (wifiNetwork.connectingState == CONNECTED) "dialog:forget_button" else "dialog:connect_button"
                    }
                    getButton(DialogInterface.BUTTON_NEGATIVE).apply {
                        contentDescription = "dialog:cancel_button"
                    }
                }
            }
            Dialogs.showAndAutomaticlyDismissInOnStop(lifecycle, alertDialog)

        } ?: run {
            logger.warning("can't show dialog for network: no ssid!")
        }
    }

    private fun showScanErrorDialog() {
        // Shown once for every scan event that carries an error.
        Dialogs.showDialogWithNoButtons(requireContext(), lifecycle, "Notice!", "Can't scan for networks when MyMe is not connected to a charger")
    }

    internal fun showConnectionFailedDialog(ssid:String) {
        Dialogs.showDialogWithNoButtons(requireContext(), lifecycle, message = "MyMe could not connect to $ssid")
    }

    internal fun showConnectedSuccessDialog() {
        // On dismissal, onboarding advances once at most, while the social nextScreen event is
        // emitted with 1 every time, whether onboarding is passed or not.
        Dialogs.showNeutralDialog(requireContext(), lifecycle, "Connected", "You have successfully connected your MyMe to wifi.") {
            goToNextScreenIfOnboarding()
            SocialRxEvents.instance.nextScreen.onNext(1)}
    }


    private fun goToNextScreenIfOnboarding() {
        // getAndSet checks and marks in one step. The flag is set even when onboarding is already
        // passed, so later calls emit nothing either way.
        if (!didGoToNextScreen.getAndSet(true)) {
            if (!OnboardingLogic.isOnboardingPassed())
                OnboardingRxEvents.instance.nextScreen.onNext(1)
        }
    }

}
