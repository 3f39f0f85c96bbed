/*
 * Tracks API requests by merging lifecycle event streams into one discrete stream and folding it
 * into a live list that holds the latest event for each request token. A request that is canceled
 * or gets a result leaves the list five minutes later. The list gives the requests currently sent
 * and a progress value for a lone faces server sync. The discrete stream gives the received
 * results. The folding is subscribed in the constructor, so events are counted even before anyone
 * subscribes.
 */
package com.jalmetia.ble.invoker.ApiRx

import com.google.gson.Gson
import com.interfaces.generic.Optional
import com.interfaces.helpers.ControlResponseOrEvent
import com.syroza.getLogger
import com.jalmetia.ble.invoker.ARMRequest
import com.jalmetia.ble.invoker.BlePacketsStatus
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.Pair
import org.json.JSONObject

class ApiRequestsRx(
    events: Observable<ControlResponseOrEvent>,
    val packetsRx: Observable<Optional<BlePacketsStatus?>>,
    vararg sourceVararg: Observable<ApiRequestLifecycleEvent>
) {

    /**
     * Starts empty, so a subscriber to running gets a value at once; the newest entry comes first.
     */
    private val apiCallsAsList = BehaviorSubject.createDefault(listOf<ApiRequestLifecycleEvent>())
    private val apiCallsDiscrete = PublishSubject.create<ApiRequestLifecycleEvent>()

    data class ServerSyncState(val progress: Int)

    init {
        ReentrantLock()

        // Events from all sources are moved to the io scheduler, logged and pushed into the
        // discrete stream.
        Observable
            .merge(sourceVararg.toList())
            .observeOn(Schedulers.io())
            .doOnNext { event ->
                getLogger()
                    .verbose("inserting event ${event.state::class.java.simpleName} for request ${event.request.path}")
            }
            .subscribe(apiCallsDiscrete)

        // Each event becomes an add pair; a cancel or a result also schedules a remove pair after
        // five minutes.
        apiCallsDiscrete
            .flatMap { event: ApiRequestLifecycleEvent ->
                when (event.state) {
                    // finished requests stay in the list for five more minutes before removal
                    ApiRequestLifecycleEventType.Canceled, is ApiRequestLifecycleEventType.GotResult -> Observable.merge(
                        Observable.just(Pair(true, event)),
                        Observable.timer(5, TimeUnit.MINUTES).map { Pair(false, event) }
                    )
                    else -> Observable.just(Pair(true, event))
                }
            }.observeOn(Schedulers.computation())
            .scan(listOf()) { current: List<ApiRequestLifecycleEvent>, change: Pair<Boolean, ApiRequestLifecycleEvent> ->
                val shouldAdd = change.first
                val e = change.second
                // Any entry with the same token is dropped, so a token appears at most once: A
                // sent, B sent, then A result gives [A result, B sent], and five minutes later [B
                // sent].
                val others = current.filterNotTo(ArrayList()) { old ->
                    e.request.token == old.request.token
                }
                // A remove pair drops the token's entry, whatever event it holds by then.
                if (!shouldAdd) {
                    others
                } else {
                    listOf(e) + others
                }
            }.subscribe(apiCallsAsList)
    }

    private val gson = Gson()

    val running: Observable<List<ARMRequest>>
        get() = apiCallsAsList
            .map { l ->
                l.filter { e -> e.state is ApiRequestLifecycleEventType.RequestSent }
                    .map { e -> e.request }
            }.distinctUntilChanged()

    /**
     * switchMap drops the previous packet subscription whenever the running list changes.
     */
    val syncState: Observable<out Optional<out ServerSyncState>>
        get() = running
            .switchMap { r ->
                if (r.size == 1) {
                    val request = r[0]
                    if (isServerSyncForFaces(request)) {
                        packetsRx.map {
                            // Packets whose total is below 18000 give an empty value.
                            if (it.value != null && !isSmallPacket(it.value!!)) {
                                Optional(ServerSyncState(it.value!!.progress))
                            } else {
                                Optional((null))
                            }
                        }
                    } else {
                        Observable.just(Optional(null))
                    }
                } else {
                    Observable.just(Optional(null))
                }
            }.distinctUntilChanged()

    /**
     * Results come from the discrete stream, so each one arrives once even though its entry stays
     * listed.
     */
    val responses: Observable<ControlResponseOrEvent>
        get() = apiCallsDiscrete.map { it.state }
            .ofType(ApiRequestLifecycleEventType.GotResult::class.java).map { it.result }

    private fun isSmallPacket(p: BlePacketsStatus): Boolean {
        return p.total < 18000
    }

    private fun isServerSyncForFaces(r: ARMRequest): Boolean {
        // The path match ignores case, and the body is serialized with Gson to check that its
        // document_name is faces.
        return when (r.path.toLowerCase()) {
            "/syncmanager/serversync" -> {
                val jo = r.body.toJsonObject()
                jo?.getString("document_name") == "faces"
            }
            else -> {
                false
            }
        }
    }

    private fun Any?.toJsonObject(): JSONObject? {
        return if (this == null) {
            null
        } else {
            val jsonInString = gson.toJson(this)
            JSONObject(jsonInString)
        }
    }

    companion object

}
