/*
 * Runs a started-only service (onBind returns null) that receives BLE commands as intents built by
 * its companion helpers, drives at most one BleConnector at a time, and answers only through
 * broadcasts restricted to this package. Every onStartCommand first reconnects to the remembered
 * MAC when the persisted wake-up flag is on. It then drops requests whose APPLICATION_ID differs
 * from this package and sends the rest to the query, connect, forget, write, read or RSSI
 * handlers. The connector reference is guarded by one lock, and its Rx streams feed a single
 * CompositeDisposable that is reset on each swap. The wake-up flag and the last MAC live in
 * SharedPreferences, so they outlast process death and sticky restarts.
 */
package com.jalmetia.ble.multiProcess

import android.app.Service
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.IBinder
import com.interfaces.UUIDShort
import com.interfaces.extensions.spWithName
import com.syroza.FileLogger
import com.syroza.Logging
import com.syroza.logger
import com.jalmetia.ble.BleConfig
import com.jalmetia.ble.PhoneBleStateHelper
import com.jalmetia.ble.SingleThreadExecutor
import com.jalmetia.ble.connecting.BleConnector
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Background service that handles the BLE requests sent to it as intents
 * by the main process, reconnects the last peripheral when needed,
 * and reports states, values and failures
 * as broadcasts *to the main process*
 */
internal class BgBleService : Service() {

    @Volatile
    private var bleConnector: BleConnector? = null
    /**
     * Guards the check-and-swap in startBle and getConnectorAndSetNull. JVM monitors are
     * reentrant, so onDestroy and onTaskRemoved can hold it while calling getConnectorAndSetNull.
     */
    private val lock = Any()

    // the service restarts BLE on start only while this flag is on:
    // it is set when connecting and cleared on disconnect-and-forget
    private var shouldWakeUp: Boolean
        get() = shouldInitService(this)
        set(value) = setShouldInitService(this, value)

    /**
     * Created once and handed to every connector; temporaryDisconnectBle also schedules its
     * delayed restart here.
     */
    private val executor: SingleThreadExecutor by lazy { SingleThreadExecutor("BLE connector executor thread") }
    /**
     * One helper instance shared by every connector this service creates.
     */
    private val phoneBleState: PhoneBleStateHelper by lazy { PhoneBleStateHelper(application) }

    /**
     * Holds only the subscriptions to the current connector's streams; listenToNewBle clears it on
     * each swap, and teardown clears it too.
     */
    private val bag = CompositeDisposable()

    /**
     * Set only in onDestroy. startBle checks it inside the lock, so a restart scheduled by
     * temporaryDisconnectBle that fires after destruction creates no connector.
     */
    private val isDestroyed = AtomicBoolean(false)

    /**
     * Kept in preferences rather than a field so that after the process is killed, the restarted
     * service can reconnect to the same peripheral; storing null removes the key, so the getter
     * then returns null.
     */
    private var lastConnectedPeripheralMacId: String?
        get() = getBleSp(this).getString("com.jalmetia.ble.multiProcess.BgBleService.lastConnectedPeripheralMacId", null)
        set(value) {
            getBleSp(this).edit().putString("com.jalmetia.ble.multiProcess.BgBleService.lastConnectedPeripheralMacId", value).apply()
        }

    /**
     * Made once per service instance; it tags log lines and is stamped as BG_PROCESS_SERVICE_ID on
     * every outgoing broadcast.
     */
    private val uuid = UUIDShort().string
    /**
     * The first access creates the file logger and routes the shared logger, including its special
     * logs, into it; onStartCommand touches it so file logging starts before any work.
     */
    private val fileLogger by lazy {
        FileLogger(this, "ble_logs", false, false, 2L).also {
            logger.use(it)                  // init ble-lib logger to also use the given file-logger
            logger.useSpecial(it)           // and also as the special-logs target
        }
    }

    /**
     * Takes and clears the reference in one locked step, so two concurrent teardowns cannot both
     * get and kill the same connector.
     */
    private fun getConnectorAndSetNull(): BleConnector? {
        var connector: BleConnector? = null
        synchronized(lock) {
            connector = bleConnector
            bleConnector = null
        }
        return connector
    }

    /**
     * getAndSet makes registration idempotent: onStartCommand calls it on every command, but the
     * receiver is registered once, and unregister runs only if registered, which avoids the
     * exception Android throws for an unknown receiver.
     */
    private val isSignalReceiverRegistered = AtomicBoolean(false)
    private fun registerSignalReceiver() {
        if (!isSignalReceiverRegistered.getAndSet(true)) {
            registerReceiver(otherProcessesSignalsReceiver, IntentFilter("com.jalmetia.ble.STOP_ALL_BLE_COMMUNICATIONS_TO_ENABLE_SCAN"))
        }
    }

    private fun unregisterSignalReceiver() {
        if (isSignalReceiverRegistered.getAndSet(false)) {
            unregisterReceiver(otherProcessesSignalsReceiver)
        }
    }

    /**
     * Lazy, so the same receiver object is both registered and unregistered.
     */
    private val otherProcessesSignalsReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    "com.jalmetia.ble.STOP_ALL_BLE_COMMUNICATIONS_TO_ENABLE_SCAN" -> {
                        // disconnect. we can re-connect later
                        val sourceApp = intent?.getStringExtra("Extras.APPLICATION_ID")
                        // The source app is taken from the sender's extra and is only logged.
                        logger.verbose("got request from '${sourceApp ?: "unknown app"}' to temp-disconnect BLE")
                        // The wake-up flag and stored MAC are left as they are, so the delayed
                        // restart can reconnect.
                        temporaryDisconnectBle()
                    }
                }
            }
        }
    }

    /**
     * Every call, whatever its action, runs the wake-up step first. For example, after a sticky
     * restart with a null intent, the flag is true and the stored MAC is A, so startBle(A)
     * reconnects; if a connector for A already exists, startBle returns early.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.verbose("onStartCommand {service-id:$uuid} {action:${intent?.action}}")
        // Bare reads force the lazy logger and receiver to initialize before registration.
        fileLogger
        otherProcessesSignalsReceiver
        registerSignalReceiver()

        if (shouldWakeUp) {
            logger.verbose("will init ble")
            startBle(lastConnectedPeripheralMacId)
        }

        // A missing or foreign APPLICATION_ID, including the null intent of a sticky restart, gets
        // only the wake-up step; the service stays sticky only while reconnection is wanted.
        val extraAppId = intent?.getStringExtra("Extras.APPLICATION_ID")
        if (extraAppId != packageName) {
            return if (shouldWakeUp) Service.START_STICKY else Service.START_NOT_STICKY    // means: it will be re-started if killed
        }

        // Queries only report current state and change nothing.
        when (intent?.action) {
            "com.jalmetia.ble.QUERY_CURRENT_BLE_STATE" -> broadcastCurrentBleState()
            "com.jalmetia.ble.QUERY_ALL_SERVICE_INFO" -> {
                // The caller's receiver id is echoed back in the reply when given.
                broadcastServiceId(intent?.getStringExtra("Extras.MAIN_PROCESS_BROADCAST_RECEIVER_ID"))
                broadcastMtuIfExists()
                broadcastCurrentBleState()
                broadcastLogFilePath()
            }
        }

        // Commands that change or use the connection.
        when (intent?.action) {
            "com.jalmetia.ble.START_CONNECTING" -> {
                // Persisted before connecting, so a later restart reconnects; a null MAC is only
                // logged by startBle, and the flag stays on.
                shouldWakeUp = true
                val mac = intent?.getStringExtra("Extras.PERIPHERAL_ADDRESS")
                startBle(mac)
            }
            "com.jalmetia.ble.DISCONNECT_AND_FORGET_FROM_BG" -> {
                // Cleared first so neither a sticky restart nor a pending temporary-disconnect
                // restart reconnects.
                shouldWakeUp = false
                val mac = intent?.getStringExtra("Extras.PERIPHERAL_ADDRESS")
                // Forgets only when the MAC matches the active connector; the state broadcast then
                // reports UNDEFINED with a null address, or the still-active connector's state if
                // the MACs differed.
                stopAndForgetBle(mac)
                broadcastCurrentBleState()
                stopSelf()
                return Service.START_NOT_STICKY
            }
            "com.jalmetia.ble.WRITE_CHARACTERISTIC" -> {
                val mac = intent?.getStringExtra("Extras.PERIPHERAL_ADDRESS")
                // The nullable cast yields null when the extra is absent, which the write handler
                // reports as an error.
                val characteristicUuid = intent?.getSerializableExtra("Extras.CHARACTERISTIC_UUID") as UUID?
                val data = intent?.getByteArrayExtra("Extras.CHARACTERISTIC_VALUE")
                writeDataToPeripheral(mac, characteristicUuid, data)
            }
            "com.jalmetia.ble.READ_CHARACTERISTIC" -> {
                val mac = intent?.getStringExtra("Extras.PERIPHERAL_ADDRESS")
                val characteristicUuid = intent?.getSerializableExtra("Extras.CHARACTERISTIC_UUID") as UUID?
                readDataFromPeripheral(mac, characteristicUuid)
            }
            "com.jalmetia.ble.READ_RSSI" -> {
                val mac = intent?.getStringExtra("Extras.PERIPHERAL_ADDRESS")
                readPeripheralRssi(mac)
            }
        }

        // Every other path, including unknown actions, keeps the service sticky even when the
        // wake-up flag is off.
        return Service.START_STICKY    // means: it will be re-started if killed
    }

    /**
     * Every broadcast from this service passes through here: it is logged, stamped with time,
     * service id and package, and limited to this package. The log shortens keys and actions to
     * their last dot segment, e.g. "Extras.RSSI" becomes "RSSI".
     */
    override fun sendBroadcast(intent: Intent?) {
        if (intent != null) {
            val timestamp = System.currentTimeMillis()

            // Explicit intents to AwakeMainProcessReceiver are not logged, only the reply
            // broadcasts that follow them.
            if (intent?.component?.className?.contains(AwakeMainProcessReceiver::class.java.name, true) != true) {
                logger.logSensitiveData(
                    Logging.Levels.VERBOSE,
                    "will send broadcast:\n" +
                            "{timestamp: $timestamp} \n" +
                            "{action: ${intent?.action?.split(".")?.lastOrNull()}} \n" +
                            "{extras: ${
                                intent?.extras?.keySet()?.map { it.split(".").last() to intent?.extras?.get(it) }?.toMap()
                            }} \n" +
                            "{service-id:${uuid}}\n"
                )
            }

            // Stamping happens after logging, so the logged extras lack these three keys.
            intent?.putExtra("Extras.TIMESTAMP", timestamp)
            intent?.putExtra("Extras.BG_PROCESS_SERVICE_ID", uuid)
            intent?.putExtra("Extras.APPLICATION_ID", packageName)
            // Delivery is limited to receivers in this package, so other apps never see replies.
            intent.setPackage(packageName)
            super.sendBroadcast(intent)
        }
    }

    /**
     * Releases the connector, subscriptions and receiver but neither stops the service nor clears
     * the flag or stored MAC, so the next start command can reconnect; isDestroyed stays false.
     */
    @Synchronized
    override fun onTaskRemoved(rootIntent: Intent?) {
        synchronized(lock) {
            getConnectorAndSetNull()?.killSuspending()
        }
        bag.clear()
        unregisterSignalReceiver()
    }

    /**
     * Set before taking the lock, so any startBle that gets the lock later aborts.
     */
    override fun onDestroy() {
        isDestroyed.set(true)
        synchronized(lock) {
            getConnectorAndSetNull()?.killSuspending()
        }
        bag.clear()
        unregisterSignalReceiver()
    }

    /**
     * The MAC is stored even when a connector for it already exists. Trace: connected to A,
     * start(B) installs and subscribes B, then kills A outside the lock; a second start(B) returns
     * without rebuilding.
     */
    private fun startBle(mac: String?) {
        if (mac != null) {
            logger.logSensitiveData(Logging.Levels.VERBOSE, "will connect to $mac", "will connect to peripheral")

            var oldConnector: BleConnector? = null
            synchronized(lock) {
                // After destruction nothing is persisted or created.
                if (isDestroyed.get()) {
                    return
                }
                lastConnectedPeripheralMacId = mac

                oldConnector = bleConnector
                if (oldConnector?.peripheralMacAddress == mac) {
                    return
                }

                bleConnector = BleConnector(application, executor, mac, BleConfig.createDefault(), phoneBleState)
                // Done inside the lock so the subscriptions switch together with the reference.
                listenToNewBle(bleConnector)
            }
            // the previous connector is killed only after the new one is in place
            oldConnector?.killSuspending()
        } else {
            logger.error("could not start ble communication - no mac address was given!")
        }
    }

    private fun writeDataToPeripheral(mac: String?, characteristicUuid: UUID?, data: ByteArray?) {
        // Every failure answers with the same WRITE_CHARACTERISTIC_RESPONSE action and
        // success=false; a missing MAC is sent as an empty string.
        val error: (String) -> Unit = {
            broadcastCharacteristicValueWritten(mac ?: "", characteristicUuid, success = false, error = it)
        }

        if (mac == null) {
            error("can't write data - no macAddress provided")
            return;
        }
        if (characteristicUuid == null) {
            error("can't write data - no characteristicUuid provided")
            return;
        }
        if (data == null) {
            error("can't write data - no data ByteArray provided")
            return;
        }

        // A single snapshot, so the MAC check and the write use the same connector even if it is
        // swapped meanwhile.
        val ble = bleConnector
        if (ble != null) {
            if (ble.peripheralMacAddress != mac) {
                error("can't write data - request to send data to {$mac} but connected to {${ble.peripheralMacAddress}}")
                return
            }

            // A null callback result counts as failure; the reply carries no written value.
            ble.writeCharacteristic(characteristicUuid, data) {
                broadcastCharacteristicValueWritten(mac, characteristicUuid, success = it != null)
            }
        } else {
            error("can't write data - no ble connector initialized")
        }
    }

    private fun readDataFromPeripheral(mac: String?, characteristicUuid: UUID?) {
        val error: (String) -> Unit = {
            broadcastCharacteristicValueRead(mac ?: "", characteristicUuid, success = false, error = it)
        }

        if (mac == null) {
            error("can't read data - no macAddress provided")
            return;
        }
        if (characteristicUuid == null) {
            error("can't read data - no characteristicUuid provided")
            return;
        }

        val ble = bleConnector
        if (ble != null) {
            if (ble.peripheralMacAddress != mac) {
                error("can't read data - request to send data to {$mac} but connected to {${ble.peripheralMacAddress}}")
                return
            }

            // The reply carries the value of the returned characteristic; a null result gives
            // success=false and no data.
            ble.readCharacteristic(characteristicUuid) { char ->
                broadcastCharacteristicValueRead(mac, characteristicUuid, success = char != null, data = char?.value)
            }
        } else {
            error("can't read data - no ble connector initialized")
        }
    }

    /**
     * Sends no reply itself; the value arrives through rssiRx, which listenToNewBle forwards to
     * broadcastRssi. With no connector or another MAC it returns silently.
     */
    private fun readPeripheralRssi(mac: String?) {
        if (mac == null) {
            return
        }
        val ble = bleConnector
        if (ble?.peripheralMacAddress != mac) {
            return
        }

        ble?.readRemoteRssi()
    }

    @Synchronized
    private fun stopAndForgetBle(mac: String?) {
        bleConnector?.let {
            if (it.peripheralMacAddress == mac) {
                getConnectorAndSetNull()?.killSuspending()
                lastConnectedPeripheralMacId = null
            }
        }
    }

    /**
     * Drops the connection but keeps the flag and MAC. After 20 s the executor reconnects only if
     * the flag is still on, so a disconnect-and-forget within that window stops it, and a
     * connector for the same MAC already in place makes startBle return early.
     */
    fun temporaryDisconnectBle() {
        getConnectorAndSetNull()?.killSuspending()
        executor.schedule(20, TimeUnit.SECONDS) {       // wait for other scans to end
            if (shouldWakeUp) {
                logger.verbose("will init ble after temporary disconnect")
                startBle(lastConnectedPeripheralMacId)
            }
        }
    }

    /**
     * The MAC is captured once so each broadcast names the connector that produced it; bag.clear()
     * disposes the previous connector's subscriptions first.
     */
    private fun listenToNewBle(connector: BleConnector?) {
        connector?.run {
            val mac = peripheralMacAddress
            bag.clear()
            bag.addAll(
                tooFarRx.doOnNext { broadcastTooFar(mac, it) }.subscribe(),
                mtuSizeRx.doOnNext { broadcastMtu(mac, it) }.subscribe(),
                rssiRx.doOnNext { broadcastRssi(mac, it) }.subscribe(),
                characteristicsChangedRx.doOnNext { broadcastCharacteristicValueChanged(mac, it) }.subscribe(),
                stateRx.doOnNext { broadcastState(it, mac) }.subscribe()

            )
        }
    }


    /**
     * Sends an explicit-component broadcast to AwakeMainProcessReceiver before each characteristic
     * reply; the sendBroadcast override also sets the package.
     */
    private fun thisIsImportantAwakeMainProcessIfNeeded() {
        sendBroadcast(Intent(this, AwakeMainProcessReceiver::class.java))
    }

    /**
     * Reading the path forces the lazy logger to exist.
     */
    private fun broadcastLogFilePath() {
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.LOG_FILE_CREATED"
            it.putExtra("Extras.BLE_LOG_FILE_PATH", fileLogger.mainLogFile.absolutePath)
        })
    }

    /**
     * blockingFirst waits on the calling thread until stateRx emits; with no connector it reports
     * UNDEFINED with a null address.
     */
    private fun broadcastCurrentBleState() {
        val currentState = bleConnector?.stateRx?.blockingFirst() ?: BleConnector.State.UNDEFINED
        broadcastState(currentState, bleConnector?.peripheralMacAddress)
    }

    private fun broadcastState(state: BleConnector.State, peripheralAddress: String?) {
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.PERIPHERAL_BLE_STATE_CHANGED"
            it.putExtra("Extras.PERIPHERAL_ADDRESS", peripheralAddress)
            // The state goes as JSON through the shared gson instance, not as a serializable
            // extra.
            it.putExtra("Extras.STATE", MultiProcessCommunication.gson.toJson(state))
        })
    }

    /**
     * Broadcasts only when a connector exists and has an MTU; otherwise nothing is sent.
     */
    private fun broadcastMtuIfExists() {
        bleConnector?.peripheralMacAddress?.let { mac ->
            bleConnector?.mtuSize?.let {
                broadcastMtu(mac, it)
            }
        }
    }

    /**
     * The receiver id extra is left out when null.
     */
    private fun broadcastServiceId(mainProcessBroadcastReceiverId: String?) {
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.INFO_CURRENT_SERVICE_ID"
            mainProcessBroadcastReceiverId?.let { receiverId ->
                it.putExtra("Extras.MAIN_PROCESS_BROADCAST_RECEIVER_ID", receiverId)
            }
        })
    }

    private fun broadcastMtu(peripheralAddress: String?, mtu: Int) {
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.MTU_CHANGED"
            it.putExtra("Extras.PERIPHERAL_ADDRESS", peripheralAddress)
            it.putExtra("Extras.MTU", mtu)
        })
    }

    private fun broadcastRssi(peripheralAddress: String?, rssi: Int) {
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.RSSI_UPDATE"
            it.putExtra("Extras.PERIPHERAL_ADDRESS", peripheralAddress)
            it.putExtra("Extras.RSSI", rssi)
        })
    }

    /**
     * The characteristic's value is read when the broadcast is built.
     */
    private fun broadcastCharacteristicValueChanged(peripheralAddress: String?, characteristic: BluetoothGattCharacteristic) {
        thisIsImportantAwakeMainProcessIfNeeded()
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.CHARACTERISTIC_VALUE_CHANGED"
            it.putExtra("Extras.PERIPHERAL_ADDRESS", peripheralAddress)
            it.putExtra("Extras.CHARACTERISTIC_UUID", characteristic.uuid)
            it.putExtra("Extras.CHARACTERISTIC_VALUE", characteristic.value)
        })
    }

    /**
     * The error paths leave data at its default null, which is still put as the
     * CHARACTERISTIC_VALUE extra.
     */
    private fun broadcastCharacteristicValueRead(peripheralAddress: String?, characteristicUuid: UUID? = null, success: Boolean, data: ByteArray? = null, error: String? = null) {
        thisIsImportantAwakeMainProcessIfNeeded()
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.READ_CHARACTERISTIC_RESPONSE"
            it.putExtra("Extras.PERIPHERAL_ADDRESS", peripheralAddress)
            it.putExtra("Extras.CHARACTERISTIC_UUID", characteristicUuid)
            it.putExtra("Extras.SUCCESS", success)
            it.putExtra("Extras.CHARACTERISTIC_VALUE", data)
            error?.let { description ->
                it.putExtra("Extras.ERROR_DESCRIPTION", description)
            }
        })
    }

    private fun broadcastCharacteristicValueWritten(peripheralAddress: String?, characteristicUuid: UUID? = null, success: Boolean, error: String? = null) {
        thisIsImportantAwakeMainProcessIfNeeded()
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.WRITE_CHARACTERISTIC_RESPONSE"
            it.putExtra("Extras.PERIPHERAL_ADDRESS", peripheralAddress)
            it.putExtra("Extras.CHARACTERISTIC_UUID", characteristicUuid)
            it.putExtra("Extras.SUCCESS", success)
            error?.let { description ->
                it.putExtra("Extras.ERROR_DESCRIPTION", description)
            }
        })
    }

    private fun broadcastTooFar(peripheralAddress: String?, tooFar: Boolean) {
        sendBroadcast(Intent().also {
            it.action = "com.jalmetia.ble.PERIPHERAL_TOO_FAR"
            it.putExtra("Extras.PERIPHERAL_ADDRESS", peripheralAddress)
            it.putExtra("Extras.BLE_CONNECTION_OUT_OF_RANGE", tooFar)
        })
    }

    /**
     * Binding is refused, so clients talk to the service only through startService and broadcasts.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The helpers build the intents onStartCommand expects; each one stamps the caller's package
     * as APPLICATION_ID, which passes the package check only in the same app.
     */
    companion object {
        fun queryAllServiceInfo(context: Context, idOfCommunicator: String) {
            context.run {
                val intent = Intent(this, BgBleService::class.java)
                intent.action = "com.jalmetia.ble.QUERY_ALL_SERVICE_INFO"
                intent.putExtra("Extras.APPLICATION_ID", packageName)
                intent.putExtra("Extras.TIMESTAMP", System.currentTimeMillis())
                intent.putExtra("Extras.MAIN_PROCESS_BROADCAST_RECEIVER_ID", idOfCommunicator)
                startService(intent)
            }
        }

        fun connect(context: Context, macAddress: String) {
            context.run {
                val intent = Intent(this, BgBleService::class.java)
                intent.action = "com.jalmetia.ble.START_CONNECTING"
                intent.putExtra("Extras.APPLICATION_ID", packageName)
                intent.putExtra("Extras.PERIPHERAL_ADDRESS", macAddress)
                intent.putExtra("Extras.TIMESTAMP", System.currentTimeMillis())
                startService(intent)
            }
        }

        fun disconnect(context: Context, macAddress: String) {
            context.run {
                val intent = Intent(this, BgBleService::class.java)
                intent.action = "com.jalmetia.ble.DISCONNECT_AND_FORGET_FROM_BG"
                intent.putExtra("Extras.APPLICATION_ID", packageName)
                intent.putExtra("Extras.PERIPHERAL_ADDRESS", macAddress)
                intent.putExtra("Extras.TIMESTAMP", System.currentTimeMillis())
                startService(intent)
            }
        }

        fun writeValue(context: Context, macAddress: String, characteristicUuid: UUID, value: ByteArray) {
            context.run {
                val intent = Intent(this, BgBleService::class.java)
                intent.action = "com.jalmetia.ble.WRITE_CHARACTERISTIC"
                intent.putExtra("Extras.APPLICATION_ID", packageName)
                intent.putExtra("Extras.CHARACTERISTIC_UUID", characteristicUuid)
                intent.putExtra("Extras.CHARACTERISTIC_VALUE", value)
                intent.putExtra("Extras.PERIPHERAL_ADDRESS", macAddress)
                intent.putExtra("Extras.TIMESTAMP", System.currentTimeMillis())
                startService(intent)
            }
        }

        fun readValue(context: Context, macAddress: String, characteristicUuid: UUID) {
            context.run {
                val intent = Intent(this, BgBleService::class.java)
                intent.action = "com.jalmetia.ble.READ_CHARACTERISTIC"
                intent.putExtra("Extras.APPLICATION_ID", packageName)
                intent.putExtra("Extras.CHARACTERISTIC_UUID", characteristicUuid)
                intent.putExtra("Extras.PERIPHERAL_ADDRESS", macAddress)
                intent.putExtra("Extras.TIMESTAMP", System.currentTimeMillis())
                startService(intent)
            }
        }

        /**
         * asks the BLE services (also of other apps) to temporarily release
         * their peripheral connection so that a peripheral search can run.
         */
        @JvmStatic
        fun beQuiteForOtherAppPeripheralSearch(context: Context) {
            // The intent has no component or package, so any receiver registered for this action
            // can get it.
            context.run {
                val intent = Intent()
                intent.action = "com.jalmetia.ble.STOP_ALL_BLE_COMMUNICATIONS_TO_ENABLE_SCAN"
                intent.putExtra("Extras.APPLICATION_ID", packageName)
                intent.putExtra("Extras.TIMESTAMP", System.currentTimeMillis())
                sendBroadcast(intent)
            }
        }

        /**
         * One preferences file holds the wake-up flag and the last MAC; applicationContext makes
         * every caller use the same store.
         */
        private fun getBleSp(context: Context): SharedPreferences {
            return context.applicationContext.spWithName("com.jalmetia.ble.BgBleService")
        }

        /**
         * Defaults to false, so the service does not reconnect on start before the first connect
         * request.
         */
        fun shouldInitService(context: Context): Boolean {
            return getBleSp(context).getBoolean(BgBleService::class.java.name + ".shouldWakeUp", false)
        }

        /**
         * The instance property shouldWakeUp delegates here; apply() updates memory at once and
         * writes to disk later.
         */
        fun setShouldInitService(context: Context, shouldWakeUp: Boolean) {
            getBleSp(context).edit().putBoolean(BgBleService::class.java.name + ".shouldWakeUp", shouldWakeUp).apply()
        }
    }
}
