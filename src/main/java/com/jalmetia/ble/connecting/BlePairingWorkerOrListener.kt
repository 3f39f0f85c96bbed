/*
 * Tracks the bond state of one Bluetooth device and publishes it through stateRx. The constructor
 * queues a task on the shared SingleThreadExecutor. That task publishes the starting state from
 * the bonded-device list, registers a bond-state receiver and optionally starts bonding. Each
 * broadcast is also handled on that executor. kill stops publishing at once, then completes the
 * stream and unregisters the receiver on the executor.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.syroza.getLogger
import com.jalmetia.ble.SingleThreadExecutor
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

//listens to bonding states
class BlePairingWorkerOrListener(private val context: Context, private val device: BluetoothDevice, private val executor: SingleThreadExecutor, startWithCreatingBond:Boolean) {

    private val isClosing = AtomicBoolean(false) // to prevent from executing any callback in SingleThreadExecutor once it's asked to close

    // when bonding falls back from BOND_BONDING to BOND_NONE, bonding is retried up to MAX_BOND_TRIES times,
    // after that the device is treated as paired
    private val MAX_BOND_TRIES = 2
    /**
     * Never reset, so the retry budget covers all failed attempts for this instance.
     */
    private var bondTries = 0

    enum class State {
        NOT_PAIRED, PAIRING, PAIRED
    }

    /**
     * Replays the latest state to each new subscriber, so late subscribers still see the starting
     * state.
     */
    private val _stateRx = BehaviorSubject.create<State>()
    private val hasRegistered = AtomicBoolean(false);

    /**
     * distinctUntilChanged drops repeats: if init publishes PAIRED and a later broadcast also maps
     * to PAIRED, subscribers get PAIRED once.
     */
    val stateRx: Observable<State>
        get() = _stateRx.distinctUntilChanged()

    private val bondingBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the hand-off happens in onReceive; the handling runs on the executor, in
            // sequence with the init and kill tasks.
            executor.execute(object : Runnable {
                override fun run() {
                    if (isClosing.get()){
                        return
                    }
                    val action = intent.action
                    if (action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                        return
                    }

                    val bondedDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                    val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    val bondStatePrev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)

                    if (device != bondedDevice) { //it's not our device
                        return
                    }

                    if (bondState == bondStatePrev) { //no actual change. ignore
                        getLogger().warning("bondState == bondStatePrev == " + bondState + ". ignoring")
                        return
                    }

                    // A BOND_NONE is published as NOT_PAIRED before the retry check below, so
                    // subscribers see NOT_PAIRED even when a retry follows.
                    when (bondState) {
                        BluetoothDevice.BOND_NONE -> setState(State.NOT_PAIRED)
                        BluetoothDevice.BOND_BONDED -> setState(State.PAIRED)
                        BluetoothDevice.BOND_BONDING -> setState(State.PAIRING)
                        else ->  getLogger().warning("got strange bondState: " + bondState)
                    }

                    if(bondState == BluetoothDevice.BOND_NONE && bondStatePrev == BluetoothDevice.BOND_BONDING){ //something went wrong with bonding..
                        // Post-increment tests the old count: counts 0 and 1 retry, and the third
                        // drop from BOND_BONDING (count 2) publishes PAIRED instead.
                        if (bondTries++<MAX_BOND_TRIES) {
                            bondedDevice.createBond() //trying to create bond again
                        } else {
                            getLogger().warning("android says it's BOND_NONE but we will treat bond as BONDED")
                            setState(State.PAIRED)
                        }
                    }
                }
            })
        }
    }

    init {
        executor.execute(object:Runnable{
            override fun run() {
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                val bondedDevices = bluetoothAdapter.bondedDevices

                val deviceAlreadyExists = bondedDevices.contains(device)

                if (deviceAlreadyExists) {
                    setState(State.PAIRED)
                } else {
                    setState(State.NOT_PAIRED)
                }

                // Skipped if kill already ran; hasRegistered then stays false, so kill's task does
                // not unregister.
                if (!isClosing.get()){
                    context.registerReceiver(bondingBroadcastReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                    hasRegistered.set(true)
                }

                // The receiver is registered first, so broadcasts from this bond attempt are
                // caught.
                if(startWithCreatingBond && !deviceAlreadyExists){
                    device.createBond()
                }

            }

        });



    }

    /**
     * Once kill sets the flag nothing more is published, even from a task already running.
     */
    private fun setState(newState: State) {
        if(isClosing.get()) return

        getLogger().verbose("new state: " + newState.name)
        _stateRx.onNext(newState)
    }

    fun kill() {
        // Set on the caller's thread, so tasks that are running or still queued publish nothing
        // from now on.
        isClosing.set(true)

        executor.execute(object : Runnable {
            override fun run() {
                _stateRx.onComplete()

                if (hasRegistered.get()) {
                    context.unregisterReceiver(bondingBroadcastReceiver)
                }
            }

        })

    }
}
