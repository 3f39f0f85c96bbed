/*
 * Turns the software-upgrade sync document into state for the upgrade screen. The document stream
 * feeds a BehaviorSubject, and every other stream is built from it. The installing flag and a
 * timed progress value come from its state, and a status/button pair comes from combining it with
 * the charger state. handleAction sends button presses to the repository or to a wifi event.
 * onCleared stops the timer and disposes all subscriptions.
 */
package com.jalmetia.myme.swu

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.interfaces.generic.Optional
import com.syroza.logger
import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.MyMeSystemLogic
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.syncDocs.swu.StateEnum
import com.jalmetia.syncDocs.swu.SwuSyncObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

class SWUSyncViewModel : ViewModel() {

    private val bag = CompositeDisposable()
    private val _openWifi = MutableLiveData<Unit>()
    private val _finishSelf = MutableLiveData<Unit>()
    private val _isInstalling = MutableLiveData<Boolean>()
    private val _mainProgress = MutableLiveData<Double>()
    /**
     * A BehaviorSubject replays the latest object to each new subscriber. Any error or completion
     * from the document stream is forwarded here and ends it for all downstream streams.
     */
    private val _softwareUpgrade: BehaviorSubject<SwuSyncObject> = BehaviorSubject.create<SwuSyncObject>()
    private var fakeProgressTimer: CountDownTimer? = null

    init {
        MyMeSystemLogic.startReadingChargerAndBattery()

        _isInstalling.postValue(false)

        // The first emission of the document stream is dropped. Only later values reach the
        // subject.
        db.swu.dataRx
                .skip(1)
                .subscribe(_softwareUpgrade::onNext, _softwareUpgrade::onError, _softwareUpgrade::onComplete)
                .disposedBy(bag)

        // This runs after the subscription above exists, so whatever the document emits after
        // reinitialising is not missed.
        JalmetiaDatabase.reinitalize(db.swu.docName)

        // distinctUntilChanged lets only real flips of the installing flag through. The timer
        // therefore starts once per transition into installing, not on every repeated installing
        // update.
        softwareUpgrade
                .map { it.nextVersionState?.state == StateEnum.installing }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    _isInstalling.postValue(it)
                    if (it) startFakeProgress()
                }.disposedBy(bag)
    }

    enum class Action(val display: String) {
        REQUEST_DOWNLOAD("Download and install"),
        REQUEST_INSTALL("Install"),
        REQUEST_WIFI("Connect")
    }

    data class ActionWithString(val status: String?, val action: Action?)

    // region live data

    val openWifi: LiveData<Unit>
        get() = _openWifi

    val finishSelf: LiveData<Unit>
        get() = _finishSelf

    val isInstalling: LiveData<Boolean>
        get() = _isInstalling

    val mainProgress: LiveData<Double>
        get() = _mainProgress

    // endregion

    // region rx

    val softwareUpgrade: Observable<SwuSyncObject>
        get() = _softwareUpgrade.observeOn(AndroidSchedulers.mainThread())

    /**
     * Emits true at once, then false when the first upgrade object arrives, and then completes.
     */
    fun isStillLoading(): Observable<Boolean> = softwareUpgrade
            .take(1).map { false }
            .observeOn(AndroidSchedulers.mainThread())
            .startWith(true)

    // next version - status action
    val action: Observable<Optional<ActionWithString>>
        get() = Observables.combineLatest(
                softwareUpgrade,
                SystemLogic.getInstance().chargerStateRx)
                .doOnNext { logger.verbose("onNext action: $it") }
                .map { s ->
                    val actionWithString = when (s.first.nextVersionState?.state) {
                        StateEnum.available -> actionVersionAvailable
                        StateEnum.backing_up -> actionBackingUp
                        StateEnum.downloading -> actionDownloading
                        StateEnum.downloaded -> actionDownloaded
                        StateEnum.waiting_for_wifi -> actionWaitingWifi
                        StateEnum.waiting_for_charger -> actionWaitingCharger
                        StateEnum.installing -> actionInstalling
                        else -> return@map Optional<ActionWithString>(null) // null case
                    }

                    // Waiting for wifi is shown as waiting for the charger unless the charger
                    // value is exactly true. A false or null value both switch the message.
                    if (actionWithString == actionWaitingWifi && s.second.value != true) {
                        Optional(actionWaitingCharger)
                    }
                    else {
                        Optional(actionWithString)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())

    // endregion

    fun handleAction(action: Action?) {
        // A null action is a no-op.
        when (action) {
            Action.REQUEST_DOWNLOAD -> repo.softwareUpgrade.download()
            Action.REQUEST_INSTALL -> repo.softwareUpgrade.install()
            Action.REQUEST_WIFI -> _openWifi.postValue(Unit)
            null -> {}
        }
    }

    /**
     * Requests a sync of the upgrade document after returning from another activity, such as the
     * wifi screen opened through openWifi.
     */
    fun onActivityResult() {
        JalmetiaDatabase.sync(db.swu.docName)
    }

    /**
     * Must run on the main thread, because it sets LiveData values directly. The caller observes
     * on the main thread.
     */
    private fun startFakeProgress() {
        _mainProgress.value = 0.0

        // 1.5 min equals 90000 ms, ticking every 1000 ms. With 30000 ms left, progress is (90000 −
        // 30000) / 90000 ≈ 0.667.
        val total = (1.5 * 60 * 1000).toLong()
        // Cancels any earlier timer so that only one countdown drives mainProgress.
        fakeProgressTimer?.cancel()
        fakeProgressTimer = object : CountDownTimer(total, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                _mainProgress.value = (total - millisUntilFinished).toDouble() / total
            }

            override fun onFinish() {
                _mainProgress.value = 1.0
                // Once the full countdown finishes, progress is pinned to 1.0 and the screen is
                // told to close.
                _finishSelf.value = Unit
            }
        }.start()
    }

    override fun onCleared() {
        fakeProgressTimer?.cancel()
        bag.dispose()
    }
}
