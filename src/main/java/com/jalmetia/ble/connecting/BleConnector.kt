/*
 * Keeps a GATT connection to one peripheral, chosen by MAC address, and publishes its progress as
 * a State stream. Each connection step is handed to the executor as a task object, and callbacks
 * move the flow on: a changed MTU queues service discovery, a finished subscription queues the
 * garbage wait, and an MTU or subscription failure queues a disconnect. onDisconnected frees the
 * gatt, wake lock and operation queue, then either schedules a reconnect or, once kill has set
 * isClosing, completes the public streams.
 */
package com.jalmetia.ble.connecting

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.PowerManager
import com.syroza.Logging
import com.syroza.logger
import com.jalmetia.ble.BleConfig
import com.jalmetia.ble.GattOperationsQueueManager
import com.jalmetia.ble.PhoneBleStateHelper
import com.jalmetia.ble.SingleThreadExecutor
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BleConnector(internal val context: Context,
                   internal val executor: SingleThreadExecutor,
                   val peripheralMacAddress: String,
                   internal val configuration: BleConfig,
                   private val phoneState: PhoneBleStateHelper
) : BleSubscriberListener, CharacteristicProvider, BleMtuRequestorListener {

    companion object {
        /**
         * Delay in milliseconds before recoverConnectionWithDelay retries the connection.
         */
        private const val autoConnectWaitTime: Long = 2000
    }

    data class OptionalCharacteristic(val char: BluetoothGattCharacteristic?)

    enum class State {
        UNDEFINED,
        DISCONNECTED,
        CONNECTING,
        WAITING_PAIR,
        REQUESTING_MTU,
        DISCOVERING_SERVICES,
        SETTING_ARM_TIME,
        PINGING_READ,
        SUBSCRIBING,
        WAITING_CLEAR_GARBAGE,
        CONNECTED,
    }

    /**
     * Starts as UNDEFINED. After onComplete the subject holds no value, so state falls back to
     * UNDEFINED.
     */
    private val _stateRx = BehaviorSubject.createDefault(State.UNDEFINED)
    val stateRx: Observable<State>
        get() = _stateRx

    /**
     * Completes only when stateRx completes, which happens in onDisconnected after kill has set
     * isClosing; killSuspending waits on it.
     */
    val finishedKillingRx: Completable
        get() = Completable.fromObservable(stateRx)

    var state: State
        get() = try {
            _stateRx.value!!
        } catch (e: Exception) {
            State.UNDEFINED
        }

        /**
         * Setting the current state again is a no-op, so stateRx emits only real transitions.
         */
        internal set(state) {
            if (state != _stateRx.value) {
                logger.verbose("new state ${state.name}")
                _stateRx.onNext(state)
            }
        }

    internal val isConnected: Boolean
        get() = state == State.CONNECTED

    internal val autoConnectPattern: List<Boolean> = listOf(false, false, false, true)

    @Volatile
    internal var autoConnectIndex: Int = 0
    @Volatile
    internal var gatt: BluetoothGatt? = null

    @Volatile
    private var isClosing = false
    internal val isXiaomi: Boolean
        get() = android.os.Build.MANUFACTURER.equals("xiaomi", true)

    /**
     * bleCallbacksStatusesRx is a PublishSubject, so only subscribers present at this moment see
     * the name-status pair.
     */
    internal fun informBleStatus(name: String, status: Int) {
        logger.special("got ble callback - $name(status: $status)")
        bleCallbacksStatusesRx.onNext(name to status)
    }

    internal val adapter: BluetoothAdapter
        get() {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            return manager.adapter
        }

    override fun getCharacteristicsIfExist(characteristicUuid: UUID): BluetoothGattCharacteristic? = getCharacteristicsIfExist(characteristicUuid, false)

    /**
     * Finds the first service in servicesToCharacteristics whose set contains the UUID, asks the
     * gatt for that service, then asks the service for the characteristic; any miss returns null.
     * quiet silences only the last three error logs, not the warnings or the earlier errors.
     * Example: with {S1: {C1}, S2: {C2}}, a query for C2 picks S2; a UUID listed under two
     * services resolves by map iteration order.
     */
    fun getCharacteristicsIfExist(characteristicUuid: UUID, quiet: Boolean): BluetoothGattCharacteristic? {
        val gatt = gatt ?: run {
            logger.error("can't getCharacteristicsIfExist() - gatt is null!")
            return null
        }
        val map = servicesToCharacteristics.get() ?: run {
            logger.warning("cant find char $characteristicUuid:")
            logger.error("can't getCharacteristicsIfExist() - no mapping to services and characteristics!")
            return null
        }

        val groupByCharacteristic = map.entries.firstOrNull {
            it.value.contains(characteristicUuid)
        }

        val serviceId = groupByCharacteristic?.key
        return if (serviceId != null) {
            val service = gatt.getService(serviceId)
            if (service != null) {
                val characteristic = service.getCharacteristic(characteristicUuid)
                if (characteristic != null) {
                    characteristic
                } else {
                    if (!quiet) logger.error("characteristic not found! serviceUuid = [$serviceId], characteristicUuid = [$characteristicUuid]")
                    null
                }
            } else {
                if (!quiet) logger.error("service not found in gatt! serviceUuid = [$serviceId], characteristicUuid = [$characteristicUuid]")
                null
            }
        } else {
            logger.warning("cant find char $characteristicUuid:")
            if (!quiet) logger.error("can't getCharacteristicsIfExist() - no service that contains this characteristic was found!")
            null
        }
    }

    /**
     * -1 means no MTU is known; mtuSize turns it into null and onDisconnected resets it.
     */
    internal val mtuFromLastConnection = java.util.concurrent.atomic.AtomicInteger(-1)
    /**
     * Has no initial value and is never cleared, so a new subscriber gets the last MTU from any
     * connection.
     */
    private val _mtuSizeRx = BehaviorSubject.create<Int>()
    val mtuSizeRx: Observable<Int>
        get() = _mtuSizeRx

    val mtuSize: Int?
        get() = mtuFromLastConnection.get().let { if (it != -1) it else null }

    @Volatile
    internal var mtuRequestor: BleMtuRequestor? = null

    /**
     * Callbacks arriving in any other state are dropped so they cannot start discovery out of
     * turn.
     */
    override fun onMtuSuccessfullyChanged(gatt: BluetoothGatt, mtu: Int) {
        if (state != State.REQUESTING_MTU) {
            logger.warning("onMtuSuccessfullyChanged - ignored - current state $state")
            return
        }

        logger.verbose("got mtu $mtu")
        _mtuSizeRx.onNext(mtu)
        discoverServices(gatt)
    }

    override fun onMtuNotChanged() {
        disconnect("onMtuNotChanged")
    }

    /**
     * Accepts the current gatt, or any gatt whose device address equals peripheralMacAddress by
     * exact, case-sensitive string match; tag only decorates the warning.
     */
    internal fun validateGatt(gatt: BluetoothGatt, tag: String = ""): Boolean {
        if (gatt == this.gatt) {
            return true
        } else {
            val different = gatt.device
            return if (different.address == peripheralMacAddress) {
                logger.warning("different gatt but same peripheral (can this happen?!)")
                true
            } else {
                logger.warning("got a different gatt! $tag")
                false
            }
        }
    }

    internal fun validateStatus(status: Int, operation: String): Boolean {
        return if (status == BluetoothGatt.GATT_SUCCESS) {
            true
        } else {
            logger.warning("status $status - $operation")
            false
        }
    }

    /**
     * Service UUID to the characteristic UUIDs found in it; it starts empty, so lookups before
     * discovery end in the no-service branch.
     */
    internal val servicesToCharacteristics = java.util.concurrent.atomic.AtomicReference<Map<UUID, Set<UUID>>>(emptyMap())

    internal val amountOfTriesToDiscoverServices = java.util.concurrent.atomic.AtomicInteger(0)

    /**
     * Created on first access; onDisconnected calls isHeld(), which creates it even if no step
     * ever acquired it.
     */
    internal val wakeLock: PowerManager.WakeLock by lazy {
        val powerService = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        powerService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.jalmetia.ble.connector:stay_alive")
    }
    @Volatile
    internal var garbageTimer: BleGarbageTimer? = null

    private fun initConnectionProcess() {
        this.connect()
    }

    /**
     * Both branches only queue more work on the executor: enabling starts a connect, disabling
     * queues a disconnect.
     */
    private fun btStateChanged(nowEnabled: Boolean) {
        executor.execute {
            if (nowEnabled) {
                initConnectionProcess()
            } else {
                disconnect("btStateChanged to false")
            }
        }
    }

    private fun connect() {
        println("BleConnector.connect")
        executor.execute(ConnectTask(this))
    }

    /**
     * If connect() returns false, the gatt is closed and cleared, so the caller must build a new
     * one; with no gatt, the result is also false.
     */
    internal fun connectExistingGatt(): Boolean {
        return gatt?.let { gatt ->
            val connectSuccess = gatt.connect()
            if (!connectSuccess) {
                gatt.close()
                this.gatt = null
            }
            connectSuccess
        } ?: run {
            false
        }
    }

    /**
     * Each step method only submits its task to the executor and returns at once.
     */
    internal fun waitForBindDevice(gatt: BluetoothGatt) {
        executor.execute(WaitForBindDeviceTask(this, gatt))
    }

    internal fun requestMtu() {
        executor.execute(RequestMtuTask(this))
    }

    internal fun discoverServices(gatt: BluetoothGatt) {
        executor.execute(DiscoverServicesTask(this, gatt))
    }

    internal fun setTimeOnArm() {
        executor.execute(SetTimeOnArmTask(this))
    }

    internal fun startSubscribing(gatt: BluetoothGatt) {
        println("BleConnector.startSubscribing")
        executor.execute(StartSubscribingTask(this, gatt))
    }

    @Volatile
    internal var subscriber: BleSubscriber? = null

    override fun onSubscribed() {
        println("BleConnector.onSubscribed")

        waitClearGarbage()
    }

    override fun onSubscriptionFailed(reason: String) {
        println("BleConnector.onSubscriptionFailed - $reason")

        disconnect("onSubscriptionFailed")
    }

    internal fun pingRead() {
        executor.execute(PingReadTask(this))
    }

    private fun waitClearGarbage() {
        executor.execute(WaitClearGarbageTask(this))
    }

    /**
     * The log line runs on the caller's thread and the check runs on the executor. With a gatt,
     * only gatt.disconnect() is called, and cleanup waits for onDisconnected to be called later;
     * without one, onDisconnected runs directly so the state still reaches DISCONNECTED.
     */
    internal fun disconnect(reason: String) {
        logger.verbose("disconnecting bcs: $reason")

        executor.execute {
            if (state == State.DISCONNECTED) {
                logger.warning("disconnect() - ignoring - already disconnected")
                return@execute
            }

            gatt?.let {
                it.disconnect()
            } ?: run {
                logger.warning("disconnect() - can't continue - gatt == null")
                onDisconnected()
            }
        }
    }

    /**
     * The counters are reset on the calling thread and the rest is queued. The state is set to
     * DISCONNECTED before the subjects complete, so subscribers see that value last. When closing,
     * stateRx, the characteristic streams and rssiRx complete, and so does finishedKillingRx;
     * _mtuSizeRx, _tooFarRx and bleCallbacksStatusesRx stay open.
     */
    internal fun onDisconnected() {
        mtuFromLastConnection.set(-1)
        amountOfTriesToDiscoverServices.set(0)
        executor.execute {
            if (wakeLock.isHeld()) {
                wakeLock.release()
            }

            gatt?.close()
            gatt = null

            opQueue.removeAll()

            state = State.DISCONNECTED

            if (isClosing) {
                _stateRx.onComplete()
                _characteristicsChangedRx.onComplete()
                _characteristicsReadRx.onComplete()
                _characteristicsWriteRx.onComplete()
                _rssiRx.onComplete()
            } else {
                if (phoneState.isPhoneBleEnabled()) {
                    recoverConnectionWithDelay()
                }
            }
        }
    }

    /**
     * Bluetooth is checked when the retry is scheduled, and isClosing is checked when the delay
     * ends, so a kill during the delay stops the reconnect.
     */
    private fun recoverConnectionWithDelay() {
        if (phoneState.isPhoneBleEnabled()) {
            logger.verbose("will try to recover connection in $autoConnectWaitTime ms")
            executor.schedule(autoConnectWaitTime, TimeUnit.MILLISECONDS) {
                if (!isClosing) {
                    initConnectionProcess()
                }
            }
        }
    }

    /**
     * Runs function on the executor only if the state captured now is unchanged at the timeout:
     * the timer emits 1, any other state emits 0, take(1) keeps the first and filter passes only
     * 1. Example: called in CONNECTING with 10 s; a move to REQUESTING_MTU at 3 s wins, so nothing
     * runs; still CONNECTING at 10 s, function runs. A change and a change back still counts as a
     * change.
     */
    internal fun makeAnActionIfTooLongOnState(timeout: Long, timeUnit: TimeUnit, function: () -> Unit) {
        val currentState = state

        bag.add(Observable.timer(timeout, timeUnit).map { 1 } // should take action
            .mergeWith(
                stateRx.filter { it != currentState }.map { 0 } // should NOT take action
            )
            .take(1) // in most scenarios if the rx doesn't filter out it should be 1, so we want to make sure it will stop
            .filter { it == 1 } // only when the state stayed the same until the timeout
            .observeOn(Schedulers.from(executor))
            .doOnNext { function() }
            .subscribe())
    }

    /**
     * Runs function once, on the executor, at the first state differing from the one captured now.
     * With addToBag false, kill's bag.dispose cannot cancel it; it ends after one emission or when
     * stateRx completes.
     */
    internal fun makeAnActionWhenStateChanges(addToBag: Boolean = true, function: () -> Unit) {
        val currentState = state

        val disposable =
            stateRx.filter { it != currentState }
                .take(1) // in most scenarios if the rx doesn't filter out it should be 1, so we want to make sure it will stop
                .observeOn(Schedulers.from(executor))
                .subscribe { function() }
        if (addToBag) {
            bag.add(disposable)
        }
    }

    internal val _rssiRx = PublishSubject.create<Int>()
    val rssiRx: Observable<Int>
        get() = _rssiRx
    internal val bleCallbacksStatusesRx = PublishSubject.create<Pair<String, Int>>()

    internal val _tooFarRx = PublishSubject.create<Boolean>()

    val tooFarRx: Observable<Boolean>
        get() = _tooFarRx

    internal val _characteristicsReadRx = PublishSubject.create<BluetoothGattCharacteristic>()

    internal val _characteristicsChangedRx = PublishSubject.create<BluetoothGattCharacteristic>()
    val characteristicsChangedRx: Observable<BluetoothGattCharacteristic>
        get() = _characteristicsChangedRx
    internal val _characteristicsWriteRx = PublishSubject.create<BluetoothGattCharacteristic>()

    /**
     * Requests are only added to opQueue, which onDisconnected empties, so anything still queued
     * at a disconnect is dropped.
     */
    fun writeCharacteristic(characteristicUuid: UUID, data: ByteArray, completion: (BluetoothGattCharacteristic?) -> Unit) {
        opQueue.add(null, WriteCharacteristicOperation(this, completion, characteristicUuid, data))
    }

    fun readCharacteristic(characteristicUuid: UUID, completion: (BluetoothGattCharacteristic?) -> Unit) {
        opQueue.add(null, ReadCharacteristicOperation(this, completion, characteristicUuid))
    }

    fun readRemoteRssi() {
        opQueue.add(null, ReadRemoteRssiOperation(this))
    }

    /**
     * Properties initialize in declaration order, so peripheral is fetched during construction,
     * and the init block must stay after bag, which it uses.
     */
    internal val peripheral = adapter.getRemoteDevice(peripheralMacAddress)

    internal val opQueue = GattOperationsQueueManager()

    internal val bag = CompositeDisposable()

    internal val gattCallback = GattCallback(this)

    /**
     * Routes each Bluetooth-enabled emission to btStateChanged; the subscription lives in bag, so
     * kill stops it.
     */
    init {
        bag.add(
            phoneState.isPhoneBleEnabledRx().doOnNext { btStateChanged(it) }.subscribe())
    }

    /**
     * isClosing is set first, so any later onDisconnected completes the streams instead of
     * reconnecting. bag.dispose cancels pending timers, watchers and the Bluetooth subscription.
     * onDisconnected is called here only when the state on entry was UNDEFINED, DISCONNECTED or
     * CONNECTING; from other states, the streams complete once onDisconnected runs after the gatt
     * disconnect.
     */
    @Synchronized
    fun kill() {
        val currentState = state

        isClosing = true

        subscriber?.kill()
        mtuRequestor?.kill()

        gatt?.disconnect()
        bag.dispose()

        if (listOf(State.UNDEFINED, State.DISCONNECTED, State.CONNECTING).contains(currentState)) {
            onDisconnected()
        }
    }

    /**
     * Subscribes before kill so the completion cannot be missed, then blocks until
     * finishedKillingRx completes or 60 seconds pass. The await result is ignored, so returning
     * does not prove the streams completed.
     */
    fun killSuspending() {
        logger.logSensitiveData(Logging.Levels.VERBOSE, "will kill ble connector (connected to $peripheralMacAddress)", "will kill ble connector")
        val latch = CountDownLatch(1)
        val disposable = finishedKillingRx.observeOn(Schedulers.newThread())
            .subscribe { latch.countDown() }
        kill()
        latch.await(60, TimeUnit.SECONDS)
        disposable.dispose()
    }
}
