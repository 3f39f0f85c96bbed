/*
 * Runs a balanced-mode BLE scan with no scan filters that starts whenever phone Bluetooth and
 * location services both report enabled and stops when either turns off, driven by two
 * subscriptions held in bag. Each scan result is parsed for its first 128-bit service data packet.
 * When that packet's UUID matches the configured one, the device address, RSSI and a button flag
 * go to scanResultsRx, and the address also goes to scannedMyMeMacAddressRx unless button
 * filtering drops it. Start, stop and result handling share the instance lock, isScanning blocks
 * double starts and stops, and isClosing lets kill end scanning permanently.
 */
package com.jalmetia.ble.scanning

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import com.syroza.logger
import com.jalmetia.ble.AdvertisingPacket
import com.jalmetia.ble.BleConfig
import com.jalmetia.ble.BleManager
import com.jalmetia.ble.LocationServicesStateHelper
import com.jalmetia.ble.PhoneBleStateHelper

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean

/**
 * TODO(2): avoid code duplication
 */
class BleScanner(
    private val context: Context,
    private val phoneState: PhoneBleStateHelper,
    private val bleConfig: BleConfig,
    private val autoKillAfterFindGoodMyMe: Boolean,
    private val locationState: LocationServicesStateHelper
) {

    /**
     * True while a scan is registered with scanCallback; flipped only with getAndSet under the
     * instance lock.
     */
    private val isScanning = AtomicBoolean(false)
    /**
     * Volatile so callback and scheduler threads see kill() without taking the lock.
     */
    @Volatile private var isClosing = false

    /**
     * Looked up from the system service on every access; scanner below reads it only once, lazily,
     * on first start or stop.
     */
    private val adapter: BluetoothAdapter
        get() {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            return Objects.requireNonNull(bluetoothManager).adapter
        }

    // the scan settings for the scan
    private val settings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

    // the built up scanner
    private val scanner: BluetoothLeScanner by lazy { adapter.bluetoothLeScanner }


    /**
     * Subscriptions that start and stop the scan as BLE and location state change
     */
    private val bag: CompositeDisposable = CompositeDisposable()
    /**
     * BehaviorSubject, so a late subscriber immediately receives the most recent result.
     */
    private val _scanResultsRx: BehaviorSubject<BleManager.ARMScanResult> = BehaviorSubject.create()
    val scanResultsRx: Observable<BleManager.ARMScanResult>
        get() = _scanResultsRx

    private val _scannedMyMeMacAddressRx: BehaviorSubject<String> = BehaviorSubject.create()
    val scannedMyMeMacAddressRx: Observable<String>
        get() = _scannedMyMeMacAddressRx

    // a callback to handle the retrieved ScanResults
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Cheap unlocked check; repeated inside the lock because kill() may run while this
            // thread waits.
            if (isClosing) {
                logger.verbose("scan result ignored - is closing")
                return
            }
            synchronized(this@BleScanner) {
                if (isClosing) {
                    logger.verbose("scan result ignored - is closing")
                    return@synchronized
                }
                if(!phoneState.isPhoneBleEnabled()) {
                    logger.verbose("scan result ignored - BT turned off")
                    return@synchronized
                }

                var isAdvertisingValid = false
                var buttonPressed: Byte = 0
                // Only the first 128-bit service data packet is examined: the break runs whether
                // or not its UUID matches, so a later matching packet is never seen.
                result.scanRecord!!.bytes.let { data ->
                    val advertisingPackets = BleScanUtils.parseAdvertisingPackets(data)
                    // When parsing yields null the loop is skipped and the result is ignored.
                    advertisingPackets?.run {
                        for (packet in this) {
                            if (packet.packetType == AdvertisingPacket.PACKET_TYPE.DATA_TYPE_SERVICE_DATA_128BIT) {
                                val uuid = BleScanUtils.getUuidFromAdvertising(packet.data)
                                if (uuid == bleConfig.advertisingUuid) {
                                    isAdvertisingValid = true
                                    buttonPressed = BleScanUtils.getAdvertisingExtra(packet.data)
                                }
                                break
                            }
                        }
                    }
                }

                if (isAdvertisingValid) {
                    // True only when the extra byte is 0xFF; for example 0x01 or 0x00 gives false.
                    val buttonPressedParsed = (buttonPressed.toInt() and 0xff.toByte().toInt()).toByte() == 0xff.toByte()
                    logger.verbose("RSSI: ${result.rssi} deviceId: ${result.device.address} btn: $buttonPressedParsed")
                    // Published before the button filter, so this stream also carries devices
                    // whose button is not pressed.
                    _scanResultsRx.onNext(
                        BleManager.ARMScanResult(result.device.address, result.rssi, buttonPressedParsed))
                    // With filtering on, unpressed devices never reach the MAC stream and never
                    // trigger auto-kill.
                    if(bleConfig.filterScanWhenNoBtnPressed && !buttonPressedParsed) {
                        return@synchronized
                    }
                    _scannedMyMeMacAddressRx.onNext(result.device.address)
                    if(autoKillAfterFindGoodMyMe) {
                        // Runs while holding the instance lock; stopScan re-enters it on the same
                        // thread, which synchronized allows.
                        kill() // TODO(3): maybe don't use side effects inside the callback?
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // log the failure depending on its code and stop the scan
            when (errorCode) {
                // Every error code ends in stopScan, which clears isScanning so a later startScan
                // is not refused as already scanning.
                ScanCallback.SCAN_FAILED_ALREADY_STARTED -> {
                    logger.warning("scan failed trying again... (Fails to start scan as BLE scan with the same settings is already started by the app)")
                    stopScan()
                }
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                    logger.warning("scan failed trying again... (Fails to start scan as app has not got the user permissions yet)")
                    stopScan()
                }
                else -> {
                    logger.error("scan failed with errorCode $errorCode. please investigate.")
                    stopScan()
                }
            }
        }
    }

    /**
     * combineLatest emits only after both state streams have emitted once; each emission matches
     * exactly one filter, so it either starts or stops the scan.
     */
    init {
        bag.add(
            Observables.combineLatest(phoneState.isPhoneBleEnabledRx(), locationState.isLocationEnabledRx())
                .filter { (isPhoneBleEnabled, isLocationEnabled) -> isPhoneBleEnabled && isLocationEnabled }
                .subscribe {
                    startScan()
                }
        )
        bag.add(
            Observables.combineLatest(phoneState.isPhoneBleEnabledRx(), locationState.isLocationEnabledRx())
                .filter { (isPhoneBleEnabled, isLocationEnabled) -> !isPhoneBleEnabled || ! isLocationEnabled }
                .subscribe {
                    stopScan()
                }
        )
    }


    fun kill() {
        // Set first so in-flight callbacks and queued start tasks bail out before the
        // subscriptions and scan are torn down.
        isClosing = true

        // Disposes the state subscriptions so a later BLE or location change cannot restart
        // scanning.
        bag.clear()
        if(isScanning.get()) {
            stopScan()
        }

        // Completing the subjects ends both streams for subscribers.
        _scannedMyMeMacAddressRx.onComplete()
        _scanResultsRx.onComplete()
    }

    // start scanning on a background thread unless closing or already scanning
    private fun startScan() {
        logger.verbose("will scan (is already scanning: ${isScanning.get()})")
        if(isClosing) {
            logger.verbose("will will not start a new scan - is closing!")
            return
        }

        // The actual start runs on an IO thread; the closing check is repeated under the lock
        // because kill() may happen before the task runs.
        Schedulers.io().scheduleDirect {
            synchronized(this@BleScanner) {
                if (isClosing) {
                    logger.verbose("will will not start a new scan - is closing!")
                    return@synchronized
                }
                if(! isScanning.getAndSet(true)) {
                    // Passing null filters delivers every advertisement; matching is done in
                    // onScanResult.
                    scanner.startScan(null, settings, scanCallback)
                } else {
                    logger.warning("called startScan() but a previous scan is executing!")
                }
            }
        }
    }

    // stop scanning
    private fun stopScan() {
        logger.verbose("will stop scan (is currently scanning: ${isScanning.get()})")
        synchronized(this@BleScanner) {
            if (isScanning.getAndSet(false)) {
                try {
                    // Android can throw IllegalStateException here when the Bluetooth adapter is
                    // off; the stop is then deferred until the BLE stream next reports enabled and
                    // retried once.
                    scanner.stopScan(scanCallback)
                } catch (exception: IllegalStateException) {
                    phoneState.isPhoneBleEnabledRx().filter { it }.take(1).subscribe {
                        scanner.stopScan(scanCallback)
                    }
                }
            } else {
                logger.warning("called stopScan() but no scan is executing!")
            }
        }
    }
}
