/*
 * Receives broadcasts from a background BLE service and republishes their payloads as Rx streams.
 * Each intent must carry this app's id. Until a handshake intent addressed to this receiver's id
 * names the sending service, other intents are queued, then replayed when the id arrives. Each
 * intent must then match that service id and pass a per-action timestamp check before handleIntent
 * decodes it by action into a subject. kill() stops all processing, completes the subjects, and
 * leaves UNDEFINED as the final state.
 */
package com.jalmetia.ble.multiProcess

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.interfaces.UUIDShort
import com.syroza.logger
import com.jalmetia.ble.connecting.BleConnector
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

class RemoteBleReceiver(private val applicationId: String) : BroadcastReceiver() {

    /**
     * Compared with the receiver-id extra of the handshake intent, so only a handshake meant for
     * this instance sets senderServiceId.
     */
    val id = UUIDShort().string

    @Volatile
    private var senderServiceId: String? = null

    @Volatile
    var bleLogFilePath: String? = null
        /**
         * Written only by a LOG_FILE_CREATED intent; it is null if that intent has not arrived or
         * lacked the path extra.
         */
        private set

    @Volatile
    private var isKilled = false

    /**
     * validateIntent checks an intent against this and records its timestamp only after the intent
     * passes, so a rejected intent leaves the stored state unchanged.
     */
    private val validator = ActionByTimestampValidator()

    private val _state: BehaviorSubject<BleConnector.State> = BehaviorSubject.create()
    /**
     * The BehaviorSubject replays the last state to new subscribers, and observeOn moves their
     * callbacks onto the io scheduler rather than the thread that delivered the broadcast.
     */
    val state: Observable<BleConnector.State> get() = _state.observeOn(Schedulers.io())

    // Kept like _state: BleManager resubscribes on each connection state change, and a drop sends
    // its DISCONNECTED state before the too-far report, so a late subscriber needs the last value.
    private val _eventPeripheralTooFar: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val eventPeripheralTooFar: Observable<Boolean> get() = _eventPeripheralTooFar.observeOn(Schedulers.io())

    /**
     * Read and write responses both go to this PublishSubject, so a subscriber only sees responses
     * that arrive after it subscribes.
     */
    private val _eventCharacteristicResponse: PublishSubject<CharacteristicResultEvent> = PublishSubject.create()
    val eventCharacteristicResponse: Observable<CharacteristicResultEvent> get() = _eventCharacteristicResponse.observeOn(Schedulers.io())

    /**
     * Replays the last MTU to late subscribers.
     */
    private val _mtuValue: BehaviorSubject<Int> = BehaviorSubject.create()
    val mtuValue: Observable<Int> get() = _mtuValue.observeOn(Schedulers.io())

    private val _rssi: PublishSubject<Int> = PublishSubject.create()


    private val _eventCharacteristicChanged: PublishSubject<CharacteristicChangedEvent> = PublishSubject.create()
    val eventCharacteristicChanged: Observable<CharacteristicChangedEvent> get() = _eventCharacteristicChanged.observeOn(Schedulers.io())

    private val gson: Gson
        get() = MultiProcessCommunication.gson

    /**
     * Keeps early intents in arrival order until handleGotSenderServiceId drains it.
     */
    private val nonHandledIntents: Queue<Intent> = LinkedList<Intent>();

    override fun onReceive(context: Context, intent: Intent) {

        if (isKilled)
            return

        if (intent.getStringExtra("Extras.APPLICATION_ID") != this.applicationId)
            return

        // Checked before the queueing step, because this handshake intent is what allows queued
        // intents to be handled.
        if (intent.action == "com.jalmetia.ble.INFO_CURRENT_SERVICE_ID") {
            handleGotSenderServiceId(intent)
            return
        }

        if (!canHandleIntentNow()) {
            nonHandledIntents.add(intent)
            return
        }

        if (!validateIntent(intent))
            return

        handleIntent(intent)
    }

    private fun handleGotSenderServiceId(intent: Intent) {
        // Either missing extra ends the handshake without setting an id, so intents keep queueing.
        val serviceId = intent.getStringExtra("Extras.BG_PROCESS_SERVICE_ID") ?: run {
            logger.warning("can't continue - serviceId is null!")
            return
        }

        val receiverId = intent.getStringExtra("Extras.MAIN_PROCESS_BROADCAST_RECEIVER_ID") ?: run {
            logger.warning("can't continue - receiverId is null!")
            return
        }

        if (receiverId != this.id) {
            logger.warning("ignoring intent from the ble service - it's not meant for us")
            return
        }

        // Must be set before draining, because validateIntent compares each queued intent against
        // this value.
        this.senderServiceId = serviceId

        logger.verbose("receiver with id $id got the sender-service-id $serviceId. will run over ${nonHandledIntents.size} non-handled intents")

        // Takes a snapshot and empties the queue before replay. A queued intent from a different
        // service id is dropped by validateIntent and is not requeued.
        val nonHandledIntentsCopy = ArrayList<Intent>(nonHandledIntents)
        nonHandledIntents.clear()

        nonHandledIntentsCopy
                .filter { validateIntent(it) }
                .forEach { handleIntent(it) }
    }

    private fun canHandleIntentNow() = this.senderServiceId != null

    private fun validateIntent(intent: Intent): Boolean {
        val intentSenderServiceId = intent.getStringExtra("Extras.BG_PROCESS_SERVICE_ID")

        if (intentSenderServiceId != senderServiceId) {
            logger.warning("ignoring intent with wrong sender-service-id (i have: ${senderServiceId}, intent has $intentSenderServiceId) {intent action: ${intent.action?.split(".")?.last()}} {extras: ${intent.extras?.keySet()?.map { it.split(".").last() }}}")
            return false
        }

        // -1 stands for a missing extra and becomes null, so a real timestamp of -1 would also be
        // treated as absent.
        val intentTimestamp: Long? = intent.getLongExtra("Extras.TIMESTAMP", -1).let { if (it == -1L) null else it }

        if (!validator.isValidTimeStampForAction(intent.action, intentTimestamp)) {
            logger.warning("ignoring intent with obsolete timestamp  {intent action: ${intent.action?.split(".")?.last()}} {extras: ${intent.extras?.keySet()?.map { it.split(".").last() }}}")
            return false
        }

        validator.updateTimeStampForAction(intent.action, intentTimestamp)

        return true
    }

    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            "com.jalmetia.ble.RSSI_UPDATE" -> {
                // MAX_VALUE marks a missing extra, and the update is then skipped instead of being
                // published.
                val rssi = intent.getIntExtra("Extras.RSSI", Integer.MAX_VALUE)
                if (rssi == Integer.MAX_VALUE)
                    return

                _rssi.onNext(rssi)
                logger.verbose("got intent RSSI_UPDATE (rssi: $rssi)")
            }
            "com.jalmetia.ble.READ_CHARACTERISTIC_RESPONSE" -> {
                // The UUID extra must be present and be a UUID, or the cast throws.
                _eventCharacteristicResponse.onNext(CharacteristicResultEvent(
                        macAddress = intent.getStringExtra("Extras.PERIPHERAL_ADDRESS"),
                        charUuid = intent.getSerializableExtra("Extras.CHARACTERISTIC_UUID") as UUID,
                        resultSuccess = intent.getBooleanExtra("Extras.SUCCESS", false),
                        charValue = intent.getByteArrayExtra("Extras.CHARACTERISTIC_VALUE"),
                        error = intent.getStringExtra("Extras.ERROR_DESCRIPTION")
                ))
            }
            "com.jalmetia.ble.WRITE_CHARACTERISTIC_RESPONSE" -> {
                _eventCharacteristicResponse.onNext(CharacteristicResultEvent(
                        macAddress = intent.getStringExtra("Extras.PERIPHERAL_ADDRESS"),
                        charUuid = (intent.getSerializableExtra("Extras.CHARACTERISTIC_UUID") as UUID),
                        resultSuccess = intent.getBooleanExtra("Extras.SUCCESS", false),
                        charValue = intent.getByteArrayExtra("Extras.CHARACTERISTIC_VALUE"),
                        error = intent.getStringExtra("Extras.ERROR_DESCRIPTION")
                ))
            }
            "com.jalmetia.ble.CHARACTERISTIC_VALUE_CHANGED" ->
                _eventCharacteristicChanged.onNext(CharacteristicChangedEvent(
                        uuid = intent.getSerializableExtra("Extras.CHARACTERISTIC_UUID") as UUID,
                        value = intent.getByteArrayExtra("Extras.CHARACTERISTIC_VALUE")
                ))
            "com.jalmetia.ble.PERIPHERAL_TOO_FAR" -> {
                // A missing extra is read as false, which means "not too far".
                val isTooFar = intent.getBooleanExtra("Extras.BLE_CONNECTION_OUT_OF_RANGE", false)
                logger.verbose("got intent PERIPHERAL_TOO_FAR $isTooFar")
                _eventPeripheralTooFar.onNext(isTooFar)
            }
            "com.jalmetia.ble.PERIPHERAL_BLE_STATE_CHANGED" -> {
                // The state arrives as JSON and is parsed with the shared Gson into a
                // BleConnector.State.
                val state = gson.fromJson(intent.getStringExtra("Extras.STATE"), BleConnector.State::class.java)
                logger.verbose("got intent PERIPHERAL_BLE_STATE_CHANGED (state: $state)")
                _state.onNext(state)
            }
            "com.jalmetia.ble.MTU_CHANGED" -> {
                // Uses the same sentinel rule as RSSI, so an intent without an MTU extra publishes
                // nothing.
                val mtu = intent.getIntExtra("Extras.MTU", Integer.MAX_VALUE)
                if (mtu == Integer.MAX_VALUE)
                    return

                _mtuValue.onNext(mtu)
                logger.verbose("got intent MTU_CHANGED (mtu: $mtu)")
            }
            "com.jalmetia.ble.LOG_FILE_CREATED" -> {
                bleLogFilePath = intent.getStringExtra("Extras.BLE_LOG_FILE_PATH")
                logger.verbose("got intent LOG_FILE_CREATED (path: $bleLogFilePath)")
            }
        }
    }

    fun kill() {
        // Set first so that onReceive rejects new broadcasts while the subjects are being
        // completed.
        isKilled = true

        nonHandledIntents.clear()

        _eventCharacteristicChanged.onComplete()
        _eventCharacteristicResponse.onComplete()
        _eventPeripheralTooFar.onComplete()
        _mtuValue.onComplete()
        _rssi.onComplete()
        // Emitted before onComplete so that current subscribers, and the BehaviorSubject's replay,
        // end on UNDEFINED and not on the last real state.
        _state.onNext(BleConnector.State.UNDEFINED)
        _state.onComplete()
    }


}
