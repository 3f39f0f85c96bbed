package com.jalmetia.logic_common.wifi

import com.android.volley.Response
import com.syroza.logger
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class WifiActions(private val logic: WifiLogic) {


    @Volatile
    private var enableWifiDisposable: Disposable? = null
    @Volatile
    private var currentHoldingToEnableWifi = 0
    @Volatile
    private var enableWifiGeneration = 0

    @Synchronized
    fun enableWifi(): Cancellable {
        // Calls go out at 0, 90, 180, 270, 360 and 450 seconds, six in all, unless every holder
        // cancels first.
        logger.verbose("adding 1 request listener to enable wifi. total listeners before addition: ${currentHoldingToEnableWifi}")

        // Post-increment compares the old count, so only the first holder (0 to 1) starts the
        // loop; later callers just join it and share the same timer.
        if (currentHoldingToEnableWifi++ == 0) {
            logger.verbose("first request, let's enable wifi! (wifi will stay active until request will be canceled)")

            // we need to do one call right away, so for quick api call we won't wait 90 seconds
            logic.api.wifiEnablePut(
                    Response.Listener {},
                    Response.ErrorListener { /* do nothing */ })

            // enable wifi every 90 seconds
            enableWifiDisposable = Observable.interval(90, TimeUnit.SECONDS)
                    // after 5 times (450 seconds), end the loop
                    .take(5)
                    .doOnNext {
                        //call enable wifi
                        logic.api.wifiEnablePut(
                                Response.Listener {},
                                Response.ErrorListener { /* do nothing */ })
                    }
                    .doOnComplete {
                        logger.verbose("won't continue asking to enable wifi again. safe-guard for users who will forget to cancel themselves")
                        // Runs on the interval's scheduler thread; the drain forces every holder
                        // out so the count returns to 0 and the next enableWifi starts a fresh
                        // cycle.
                        while (currentHoldingToEnableWifi > 0) {
                            cancelOneListenerForEnableWifi()
                        }
                    }
                    .subscribe()
        }

        // Each Cancellable releases one hold; the interval is disposed only when the last one is
        // released.
        val generation = enableWifiGeneration
        var released = false
        return Cancellable {
            synchronized(this@WifiActions) {
                if (!released && generation == enableWifiGeneration) {
                    released = true
                    cancelOneListenerForEnableWifi()
                }
            }
        }
    }

    @Synchronized
    private fun cancelOneListenerForEnableWifi() {
        // Same monitor as the @Synchronized methods, and reentrant, so the call from doOnComplete
        // while enableWifi holds the lock does not deadlock.
        synchronized(this) {
            logger.verbose("canceling 1 request to enable wifi, total listeners before cancel: ${currentHoldingToEnableWifi}")
            if (--currentHoldingToEnableWifi <= 0) {
                logger.verbose("no more listeners to enable wifi, canceling enable-wifi")

                enableWifiDisposable?.dispose()
                // Resets to 0 so that Cancellables invoked after the drain, or more than once,
                // cannot leave a negative count that would stop the next enableWifi from reaching
                // 0.
                currentHoldingToEnableWifi = 0
                enableWifiGeneration++
            }
        }
    }

    internal fun enableWifiWithDelayAndScan() {
        //enable the wifi, and use then "scan" to get list of networks
        logic.api.wifiEnablePut(
                Response.Listener { _ ->
                    Schedulers.io().scheduleDirect({
                        // scan 4 seconds after wifi was enabled
                        logic.api.wifiScanPut(
                                Response.Listener { _ -> /* do nothing */ },
                                Response.ErrorListener { _ -> /* do nothing */
                                })
                    }, 4, TimeUnit.SECONDS)
                },
                Response.ErrorListener { /* do nothing */ })
    }

    // scan again 1 second after a wifi change
    private fun delayAndRefreshCallToScan() {
        Schedulers.io().scheduleDirect({ ->
            logic.api.wifiScanPut(
                    Response.Listener { _ -> /* do nothing */ },
                    Response.ErrorListener { _ -> /* do nothing */
                    })
        }, 1, TimeUnit.SECONDS)
    }

    fun connectToSSID(ssid: String, password: String?): Observable<Unit> {
        // Emits no items, only completion or the request error; PublishSubject also passes that
        // terminal event to subscribers that arrive after it.
        val rx = PublishSubject.create<Unit>()
        logic.api.wifiConnectPut(  ssid, password,
                Response.Listener { _ ->
                    rx.onComplete()

                    // manual update of wifi status, without waiting for server to return us new status
                    logic.rx().setWifiAsConnected(ssid)

                    delayAndRefreshCallToScan()
                },
                Response.ErrorListener { error ->
                    rx.onError(error)
                })
        return rx
    }


    fun forgetSSID(ssid: String): Observable<Unit> {
        val rx = PublishSubject.create<Unit>()
        logic.api.wifiForgetPut(ssid,
                Response.Listener { _ ->
                    rx.onComplete()

                    // do not manually update wifi status
                    delayAndRefreshCallToScan()
                },
                Response.ErrorListener { error ->
                    rx.onError(error)
                })


        return rx
    }


    fun forgetAllNetworks(): Observable<Unit> {
        val rx = PublishSubject.create<Unit>()

        logic.api.wifiForgetAllPut(Response.Listener { _ ->
            rx.onComplete()
            // manual update of wifi status, without waiting for server to return us new status

            logic.rx().setWifiAsDisconnected()

            delayAndRefreshCallToScan()
        }, Response.ErrorListener { e ->
            rx.onError(e)
        })

        return rx
    }

    fun scan() {
        logic.api.wifiScanPut(
                Response.Listener { _ -> /* do nothing */ },
                Response.ErrorListener { _ -> /* do nothing */
                })
    }
}
