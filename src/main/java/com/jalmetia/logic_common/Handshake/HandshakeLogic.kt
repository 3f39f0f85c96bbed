/*
 * Turns BLE events and handshake events into two observable states: a connection result and a wifi
 * configuration state. init must be called first. It stores the preferences handle and subscribes
 * to handshake results, received keys, BLE connection state, phone Bluetooth state and scan
 * results. Each of these updates the shared connection subject. When the device reports CONNECTED,
 * a handshake runs with the stored key, and its callback sets the wifi state. isConnectedRx
 * combines both subjects, and repeated 403 API responses switch the connection state to
 * needsVerification until a success arrives.
 */
package com.jalmetia.logic_common.Handshake

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager

import com.interfaces.Invoker
import com.interfaces.JalmetiaIntent
import com.syroza.logger
import com.zaldevio.AppReadyToSendVerificationCode
import com.zaldevio.ConnectionResult
import com.zaldevio.HandshakeManager
import com.zaldevio.HandshakeManager.WifiConfigurationState
import com.zaldevio.HandshakeManager.WifiConfigurationState.CONFIGURED
import com.zaldevio.HandshakeManager.WifiConfigurationState.MISSING_INFO
import com.zaldevio.HandshakeManager.WifiConfigurationState.NOT_CONFIGURED
import com.zaldevio.NWManager
import com.jalmetia.ble.BleManager
import com.jalmetia.ble.BleManager.ConnectionState.ASSOCIATING
import com.jalmetia.ble.BleManager.ConnectionState.CONNECTED
import com.jalmetia.ble.BleManager.ConnectionState.CONNECTING
import com.jalmetia.ble.BleManager.ConnectionState.IDLE
import com.jalmetia.logic_common.BleLogic
import com.rest_registration.model.ARMEula

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

/**
 * this is a view of the HandshakeManager (which is from zaldevio, ALWAYS use this and not that to communicate with mainApp)
 */
@Suppress("CheckResult")
object HandshakeLogic {
    /**
     * Assigned only in init; updateKey or pkValue used before init throw
     * UninitializedPropertyAccessException.
     */
    lateinit var sp : SharedPreferences

    private const val PK_VALUE = "pkValue"

    /**
     * Starts as undefined so that the blocking reads below return at once instead of waiting for a
     * first event.
     */
    private val _connectionRx: BehaviorSubject<ConnectionResult> = BehaviorSubject.createDefault<ConnectionResult>(ConnectionResult.undefined)
    /**
     * Starts as MISSING_INFO, so isConnectedRx stays false until a handshake callback reports the
     * wifi state.
     */
    private val _needsConfigureWifiRx: BehaviorSubject<WifiConfigurationState> = BehaviorSubject.createDefault(WifiConfigurationState.MISSING_INFO)


    val connectionStateRx: Observable<ConnectionResult>
        get() = _connectionRx.distinctUntilChanged()

    /**
     * blockingFirst on a BehaviorSubject returns its current value immediately, because the
     * subject always holds one.
     */
    val connectionState : ConnectionResult
        get() = _connectionRx.blockingFirst()

    val needsConfigureWifiRx: Observable<WifiConfigurationState>
        get() = _needsConfigureWifiRx.distinctUntilChanged()

    val wifiConfiguration : WifiConfigurationState
        get() = needsConfigureWifiRx.blockingFirst()

    fun isConnectedRx(): Observable<Boolean>
        {
            // connected only when the handshake succeeded and the wifi state is known
            val successMonitor = _connectionRx.map { it is ConnectionResult.success }.distinctUntilChanged()
            // combineLatest emits as soon as both sources have a value, which is immediate here
            // since both come from behavior subjects; for example, success with NOT_CONFIGURED
            // gives true, while success with MISSING_INFO gives false.
            val wifiStateMonitor = Observables.combineLatest(successMonitor, needsConfigureWifiRx)
                    .map { it.first && (it.second != WifiConfigurationState.MISSING_INFO) }
                    .distinctUntilChanged()
            return wifiStateMonitor
        }


    fun isConnected() : Boolean
        = isConnectedRx().blockingFirst()

    val onEulaReceivedRx: Observable<ARMEula>
        get() = HandshakeManager.getInstance().onEulaReceivedEvent


    /**
     * Set an impl for the API handshake
     */
    fun init(context: Context, loggedIn: Boolean, invoker: Invoker, localMainApi: String, localIntents: List<JalmetiaIntent>, code: AppReadyToSendVerificationCode?) {
        // Assigned before the subscriptions below, because a pkReceivedEvent may call updateKey,
        // which writes to sp.
        this.sp = PreferenceManager.getDefaultSharedPreferences(context)
        NWManager.getInstance().init(loggedIn, invoker)
        val compDis = mutableListOf<Disposable>()
        HandshakeManager.getInstance().init(localMainApi, localIntents)
        compDis.add(HandshakeManager.getInstance().onConnectionResultEvent.subscribe(this::updateChanges))
        compDis.add(HandshakeManager.getInstance().pkReceivedEvent.subscribe(this::updateKey))

        compDis.add(BleManager.getInstance().stateRx.subscribe { it -> updateFromConnectionState(it)}) //subscribe to changes from BT connection state
        compDis.add(BleManager.getInstance().phoneState.isPhoneBleEnabledRx().subscribe{onPhoneBluetoothChanges(it)}) //subscribe to ble changes
        compDis.add(BleManager.getInstance().scanResultsRx.subscribe(this::onScanResultEvent))      //get the scan results of the device
        if (code != null){
            HandshakeManager.getInstance().setAppReadyToSendVerificationCode(code)
        }

        dealWith403responses()
    }


    internal fun updateKey(pk : String) {
        // apply writes in the background; pkValue reads this key when the next handshake runs.
        sp.edit().putString(PK_VALUE, pk).apply()
    }
    private val pkId : String
        get() = Build.ID

    private val pkValue : String?
        get() = sp.getString(PK_VALUE, "")


    internal fun updateChanges(newConnection : ConnectionResult){
        logger.verbose("will send connection result event $newConnection")
        // The subject itself keeps repeated values; only connectionStateRx drops consecutive
        // duplicates.
        _connectionRx.onNext(newConnection)
    }

    internal fun onPhoneBluetoothChanges(isOn : Boolean){
        // false maps to noBluetooth and true maps to bluetoothOn.
        updateChanges(if (!isOn) ConnectionResult.noBluetooth else ConnectionResult.bluetoothOn)
    }

    fun resetMyMeWifiNeeds(){
        // Returning to MISSING_INFO makes isConnectedRx false until the next handshake reports
        // again.
        _needsConfigureWifiRx.onNext(MISSING_INFO)
    }

    /**
     * register with this user,
     * @param email this is the email
     * */
    fun register(email : String){
        HandshakeManager.getInstance().register(email)
    }

    fun cancelRegistration() {
        HandshakeManager.getInstance().cancelRegistration()
    }

    val userRegisteredEmail : String?
        get() = HandshakeManager.getInstance().emailRegisteredEmail

    /**Confirms the registration with the verification code */
    fun confirm(code : String){
        HandshakeManager.getInstance().confirm(code)
    }

    fun resendCode() {
        HandshakeManager.getInstance().sendVerificationCode()
    }

    private fun runHandshake (function : ((isConfigureWifi: Boolean) -> Unit)) {
        // The key pair sent is the device Build.ID plus the key saved by updateKey.
        HandshakeManager.getInstance().doHandshake(pkId, pkValue, function)
    }

    /**
     * Synchronized so that state events delivered on different threads update the subject one at a
     * time.
     */
    @Synchronized
    internal fun updateFromConnectionState(state: BleManager.ConnectionState) {
        // IDLE maps to armNotScanned, ASSOCIATING or CONNECTING map to armConnecting, and
        // CONNECTED maps to armConnectedBeforeHandshake followed by a handshake; other states push
        // nothing.
        if (state == IDLE){
            updateChanges(ConnectionResult.armNotScanned)
        }
        if (state == BleManager.ConnectionState.SCANNING) {
        }
        if (state == ASSOCIATING || state == CONNECTING){
            updateChanges(ConnectionResult.armConnecting)
        }
        if (state == CONNECTED) {
            updateChanges(ConnectionResult.armConnectedBeforeHandshake)
            getWifiStateAndDoHandshake()

        }
    }

    internal fun onScanResultEvent(scanResult: BleManager.ARMScanResult){
        // Every scan result emits armScannedBeforeConnect first, so a button press leaves
        // armBtnPressed as the latest value.
        updateChanges(ConnectionResult.armScannedBeforeConnect)
        if (scanResult.isBtnPress){ //We pressed ARM Button
            updateChanges(ConnectionResult.armBtnPressed)
        }
    }

    fun getWifiStateAndDoHandshake() {
        // Either answer replaces MISSING_INFO, which is what lets isConnectedRx turn true after a
        // successful handshake.
        val ans : ((isConfigureWifi: Boolean) -> Unit) = { isConfigureWifi : Boolean ->
            if (isConfigureWifi) _needsConfigureWifiRx.onNext(CONFIGURED)
            else _needsConfigureWifiRx.onNext(NOT_CONFIGURED)
        }
        runHandshake(ans)
    }

    enum class ResponseStatus403 {
        GOT_403,
        FIXED_403
    }

    /**
     * on a 403 response, resend the verification code and ask for verification again,
     * until a successful connection clears it
     * */
    private fun dealWith403responses() {
        // Status is compared as the string "403"; each match becomes GOT_403.
        val apiRequests = BleLogic.getApiRequestsRx().responses.map{it.status}.filter{
            it == "403"
        }.map{
           ResponseStatus403.GOT_403
        }
        val arrivedBackOnline = connectionStateRx.filter {
            it == ConnectionResult.success
        }.map {
            ResponseStatus403.FIXED_403
        }
        // distinctUntilChanged makes a run of 403s trigger one resend only. For example, the
        // sequence 403, 403, success, 403 gives GOT, dropped, FIXED, GOT, which means two resends.
        // The initial undefined state is filtered out before the merge.
        Observable.merge(arrivedBackOnline, apiRequests).distinctUntilChanged().filter {
            it == ResponseStatus403.GOT_403
        }.subscribe {
            resendCode()
            // needsVerification is not success, so isConnectedRx emits false until a later
            // success.
            _connectionRx.onNext(ConnectionResult.needsVerification)
        }
    }

}
