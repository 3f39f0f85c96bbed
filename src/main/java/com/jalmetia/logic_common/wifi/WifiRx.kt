/*
 * Turns WifiLogic observer events and periodic API polls into two reference-counted Rx streams,
 * one for Wi‑Fi state and one for scan results. Each inner handler keeps a BehaviorSubject, and
 * subscribing to its output calls addListener. The first listener starts a timer that polls the
 * API while BLE is connected: state every 30 s, scans every 10 s, with at most 100 polls. Pushed
 * events arriving through update() and poll responses feed the same subject. When the last
 * subscriber leaves, the timer is stopped and the subject is replaced, so later subscribers don't
 * receive the old latest value.
 */
package com.jalmetia.logic_common.wifi

import com.android.volley.Response
import com.interfaces.Invoker
import com.syroza.logger
import com.jalmetia.logic_common.BleLogic
import com.zennotor.model.ARMWifiScanResultEvent
import com.zennotor.model.ARMWifiScanResultEventResults
import com.zennotor.model.ARMWifiState
import com.zennotor.model.ARMWifiStateChangedEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.Observer
import java.util.concurrent.TimeUnit

class WifiRx @JvmOverloads constructor(val logic: WifiLogic, private val isBleConnectedRx: Observable<Boolean> = BleLogic.isBleConnectedRx()) {

    private val wifiStateHandler = WifiStateHandler()

    private val scanResultsHandler = ScanResultsHandler()

    init {
        // Registration happens at construction, so update() pushes into rx even while nobody
        // subscribes; the BehaviorSubject keeps only the newest value for the next subscriber.
        logic.registerObserver(wifiStateHandler)
        logic.registerObserver(scanResultsHandler)
    }

    val wifiState: Observable<ARMWifiState>
        get() = wifiStateHandler.output

    val scanResults: Observable<ScanResultsOrError>
        get() = scanResultsHandler.output

    internal inner class WifiStateHandler : Observer {
        var rx = BehaviorSubject.create<ARMWifiState>()
            private set

        @Volatile
        var listenersAmount = 0
            private set

        @Synchronized
        fun addListener() {
            // Only the first listener starts polling. Any earlier timer is disposed first, so two
            // pollers never run at once.
            if (listenersAmount == 0) {
                timerDisposable?.dispose()
                // combineLatest emits on each tick and on each BLE change, and the filter passes
                // only pairs where BLE is connected. take(100) then caps the polls: at 30 s ticks
                // with BLE staying connected, that is roughly 50 minutes.
                timerDisposable = Observables.combineLatest(isBleConnectedRx, Observable.interval(0, 30, TimeUnit.SECONDS))
                        .filter({ it.first })
                        .take(100)
                        .doOnNext {
                            logic.api.wifiGetStateGet(
                                    Response.Listener { result ->
                                        if (result != null)
                                            // Null results are dropped, and request errors are
                                            // ignored, so a failed poll leaves the last state in
                                            // place.
                                            rx.onNext(result)
                                    },
                                    Response.ErrorListener { })
                        }
                        .doOnComplete {
                            // When the 100 polls are used up, this loop drives the count to zero.
                            // That completes rx, which ends the current subscriptions.
                            while (listenersAmount > 0) {
                                removeListener()
                            }
                        }
                        .subscribe()
            }
            listenersAmount++
        }

        @Synchronized
        fun removeListener() {
            listenersAmount--

            if (listenersAmount <= 0) {
                // The count is clamped so that extra removals can't push it below zero.
                listenersAmount = 0
                timerDisposable?.dispose()
                // Completing the subject ends existing subscribers. The fresh subject means the
                // next first listener starts without the stale state.
                rx.onComplete()
                rx = BehaviorSubject.create()
            }
        }

        override fun update(observable: java.util.Observable?, o: Any?) {
            // Only ARMWifiStateChangedEvent with a non-null value is forwarded; other
            // notifications from the shared observable are ignored.
            if (o is ARMWifiStateChangedEvent) {
                o.value?.let {
                    rx.onNext(it)
                }
            }
        }

        fun setWifiAsConnected(ssid: String) {
            // Emits a locally built state at once, without waiting for a poll or event. Only the
            // connected path sets ssid.
            rx.onNext(ARMWifiState().apply {
                state = ARMWifiState.StateEnum.connected
                this.ssid = ssid
            })
        }

        fun setWifiAsDisconnected() {
            rx.onNext(ARMWifiState().apply {
                state = ARMWifiState.StateEnum.disconnected
            })
        }

        val output: Observable<ARMWifiState> get() {
            // rx is read when this getter runs, so each subscription is tied to the subject that
            // was current at that moment.
            return rx
                    .doOnSubscribe { addListener() }
                    .doFinally { removeListener() }
        }

        @Volatile
        private var timerDisposable: Disposable? = null
    }

    internal inner class ScanResultsHandler : Observer {

        var rx = BehaviorSubject.create<ScanResultsOrError>()
            private set

        @Volatile
        var listenersAmount = 0
            private set

        @Synchronized
        @Throws(Exception::class)
        fun addListener() {
            // The post-increment compares the old count, so setup runs only when going from 0 to
            // 1. enableWifi is requested before scanning starts.
            if (listenersAmount++ == 0) {
                enableWifiCancellable?.cancel()
                timerDisposable?.dispose()
                enableWifiCancellable = logic.actions().enableWifi()
                timerDisposable = Observables.combineLatest(isBleConnectedRx, Observable.interval(0, 10, TimeUnit.SECONDS))
                        .filter { it.first }
                        .take(100)
                        .subscribe {
                            // Skips ticks that arrive after the last listener left but before the
                            // timer was disposed.
                            if (listenersAmount == 0) return@subscribe
                            // The success body is ignored. Scan results arrive separately as
                            // ARMWifiScanResultEvent through update().
                            logic.api.wifiScanPut(
                                    Response.Listener<String> { _ ->
                                    },
                                    Response.ErrorListener { error ->
                                        logger.warning("failed calling scanWifi() on myme", error)

                                        // Only a MyMeServerError whose JSON says Wi‑Fi is disabled
                                        // counts as handled. Every other failure becomes an error
                                        // item rather than onError, so the stream stays alive.
                                        var handled = false
                                        when (error) {
                                            is Invoker.MyMeServerError -> {
                                                handled = true
                                                val json = (error as Invoker.MyMeServerError).result.json
                                                // Wifi is off on the device: enable it again and rescan instead of reporting the error
                                                if (json?.contains("ARMErrorWifiAlreadyDisabled", true) == true ||
                                                        json?.contains("Wifi must be enabled to run this command", true) == true) {
                                                    // Re-enabling and rescanning runs on the io
                                                    // scheduler instead of inside the error callback.
                                                    Schedulers.io().scheduleDirect {
                                                        logic.actions().enableWifiWithDelayAndScan()
                                                    }
                                                } else {
                                                    handled = false
                                                }
                                            }
                                        }

                                        if (!handled) rx.onNext(
                                                ScanResultsOrError(error, null))

                                    })
                        }
            }
        }

        @Synchronized
        @Throws(Exception::class)
        fun removeListener() {
            listenersAmount--
            if (listenersAmount <= 0) {
                enableWifiCancellable?.cancel()
                enableWifiCancellable = null
                timerDisposable?.dispose()
                timerDisposable = null
                // Unlike the state handler, the old subject is dropped without onComplete.
                rx = BehaviorSubject.create()
                listenersAmount = 0
            }
        }

        val output: Observable<ScanResultsOrError>
            get() = rx
                    .doOnSubscribe { addListener() }
                    .doFinally { removeListener() }

        override fun update(observable: java.util.Observable?, o: Any?) {

            if (o is ARMWifiScanResultEvent) {
                // Scan events without results are not emitted.
                o.results?.let { results ->
                    rx.onNext(ScanResultsOrError(null, results))
                }
            }
        }

        @Volatile
        private var timerDisposable: Disposable? = null
        private var enableWifiCancellable: Cancellable? = null
    }

    internal fun setWifiAsConnected(ssid: String) {
        wifiStateHandler.setWifiAsConnected(ssid)
    }

    internal fun setWifiAsDisconnected() {
        wifiStateHandler.setWifiAsDisconnected()
    }

    /**
     * In this class, each item carries either an error with null results, or results with a null
     * error.
     */
    data class ScanResultsOrError(val error: Throwable?, val results: List<ARMWifiScanResultEventResults>?)
}
