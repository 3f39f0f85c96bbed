/*
 * Backs a backup and restore screen. It exposes Rx streams for charger, wifi and MyMe connection,
 * the active backup record and backup sessions, all delivered on the Android main thread. It also
 * posts one-shot confirmation alerts whose confirmation runs delete, merge or overwrite on a
 * record. Instances are meant to come from Factory, which blocks for the serial id, starts wifi
 * enabling, wires back-navigation gating and refreshes the backup repository. onCleared undoes
 * that setup by disposing subscriptions, cancelling the wifi enabling and refreshing the
 * repository again.
 */
package com.jalmetia.myme.v6.activities.backupRestore

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.interfaces.generic.Optional
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_common.wifi.WifiLogic
import com.jalmetia.logic_myme.MyMeSystemLogic
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.interfaces.backup.BackupRecordInterface
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import com.jalmetia.myme.infrastructure.OneTimeConsumable
import com.zennotor.model.ARMWifiState

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Cancellable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

/**
 * enableMyMeWifi is only kept so that onCleared can cancel the wifi enabling that Factory started.
 */
class BackupRestoreViewModel(
    private val mymeSerialId: String,
    private val enableMyMeWifi: Cancellable): ViewModel() {

    /**
     * Holds the back-navigation subscription until onCleared disposes it.
     */
    private val bag = CompositeDisposable()
    /**
     * Written through value by the alertFor methods, which LiveData requires to happen on the main
     * thread.
     */
    private val _confirmationAlerts = MutableLiveData<OneTimeConsumable<RecordConfirmationAlert>>()
    internal val confirmationAlerts: LiveData<OneTimeConsumable<RecordConfirmationAlert>>
        get() = _confirmationAlerts

    val descriptionMerge = "Merging your data will combine the data you currently have in MyMe with the backed up data.\n\nThis action is permanent."
    val mergeButtonText = "Merge data"

    val descriptionOverwrite = "Overwriting will replace your current data with the backed up data on your MyMe.\n\nThis action is permanent."
    val overwriteButtonText = "Overwrite data"

    val descriptionDelete = "Deleting this records is permanent."
    val deleteButtonText = "Delete Backup"

    /**
     * Starts true and changes only through the bindBackNavigation subscription. combineLatest
     * emits nothing until all four sources have emitted, so it stays true until then.
     */
    var canNavigateBack = true
        private set

    fun getChargerConnectedRx(): Observable<Boolean> {
        // Emissions with a null value are dropped, so an unknown battery state reports nothing
        // rather than false; a null isChargerConnected still maps to false.
        return MyMeSystemLogic.getBatteryAndChargerRx()
            .filter { x -> x.value != null }
            .map { x -> x.value?.isChargerConnected == true }
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getWifiConnectedRx(): Observable<Boolean> {
        // Only the connected state maps to true; every other wifi state maps to false.
        return WifiLogic.getInstance().rx().wifiState
            .map { x -> x.state == ARMWifiState.StateEnum.connected }
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getMymeConnectedRx() = HandshakeLogic.isConnectedRx()
        .observeOn(AndroidSchedulers.mainThread())

    fun getActiveRecordRx() = repo.backup.getActiveRecord()
        .observeOn(AndroidSchedulers.mainThread())

    fun recordDetails(recordId: String) =
        repo.backup.getAsObservable(recordId)
            .observeOn(AndroidSchedulers.mainThread())

    fun recordsSorted(sessionId: String) =
        repo.backup.activeRecordsForSessionRx(sessionId)
            .observeOn(AndroidSchedulers.mainThread())


    /**
     * take(1) acts on the current active record only and then completes. An empty Optional passes
     * through without clearMetaData, and nothing runs until a caller subscribes.
     */
    fun doneActiveRecord() =
        repo.backup.getActiveRecord().take(1)
            .doOnNext { recOption: Optional<out BackupRecordInterface> ->
                recOption.value?.clearMetaData {}
            }


    /**
     * Grouping runs on the computation scheduler, and the finished list is delivered on the main
     * thread.
     */
    internal fun getAllSessionsSorted() =
        repo.backup.getAllAvailableRecords()
            .observeOn(Schedulers.computation())
            .map { list -> buildSessionsList(list, mymeSerialId) }
            .observeOn(AndroidSchedulers.mainThread())


    /**
     * Removes every record of the session by its id, not just the record the row displays.
     */
    internal fun delete(session: BackupSessionItem) {
        repo.backup.deleteAllFromSession(session.sessionId)
    }


    // Back navigation is allowed only when no record is active and MyMe, charger and wifi are all connected
    private fun bindBackNavigation() {
        // All four conditions must hold, so losing any one connection or having an active record
        // blocks back navigation.
        val d = Observables.combineLatest(
            getActiveRecordRx(),
            getMymeConnectedRx(),
            getChargerConnectedRx(),
            getWifiConnectedRx())
        { activeRecordOptional: Optional<out BackupRecordInterface>,
            isMymeConnected: Boolean,
            isChargerConnected: Boolean,
            isWifiConnected: Boolean ->
            activeRecordOptional.value == null
                && isChargerConnected
                && isMymeConnected
                && isWifiConnected
        }
        .subscribe { canDo -> canNavigateBack = canDo }
        // Tied to bag so the subscription ends in onCleared.
        d.disposedBy(bag)
    }


    private fun buildSessionsList(list: List<BackupRecordInterface>, serialId:String): List<BackupSessionItem> {
        // Records whose isAvailable is null or false are dropped before grouping, so a session
        // with no available record disappears.
        val groupedBySessionId = list.asSequence()
            .filter { it.isAvailable ?: false }
            .groupBy { it.sessionId }

        // For each session, the record with the largest timestampCreatedMilliseconds represents
        // it; records at 1000 and 5000 yield the one at 5000. Groups are never empty, so maxWith
        // returns a record here.
        return groupedBySessionId.map { entry:Map.Entry<String, List<BackupRecordInterface>> ->
            val relevantRecord = entry.value.asSequence()
                .maxWith( Comparator { a, b ->
                    a.timestampCreatedMilliseconds.compareTo(b.timestampCreatedMilliseconds)
                } )
            relevantRecord?.let { rec -> Pair(entry.key, rec) }
        }
            .filterNot { p -> p == null }
            .map { p:Pair<String, BackupRecordInterface>? ->
                BackupSessionItem(
                    sessionId = p!!.first,
                    lastUpdateTimestampSec = p.second.timestampCreatedMilliseconds,
                    displayName =  p.first,
                    isCurrentDevice =  p.second.deviceId == serialId,
                    sizeDisplay = p.second.sizeInBytes.toStringRepresentingBytes,
                    recordIdToOpen = p.second.id) }
            .sortedByDescending { x -> x.lastUpdateTimestampSec }
    }


    /**
     * Disposes subscriptions first, then cancels the wifi enabling and refreshes the repository.
     */
    override fun onCleared() {
        bag.dispose()

        enableMyMeWifi.cancel()
        repo.backup.refresh()
    }


    class Factory: ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // Accepts only BackupRestoreViewModel or a supertype of it; any other class throws.
            if (!modelClass.isAssignableFrom(BackupRestoreViewModel::class.java)) {
                throw RuntimeException("Can't create viewModel of type ${modelClass.simpleName}, I only know how to create 'BackupRestoreViewModel'!")
            }

            // blockingGet blocks the calling thread until the serial id arrives. That id later
            // marks sessions created on the current device.
            val serialId = MyMeSerialIdManager.getSerialId().blockingGet()
            val enableWifiDisposable = WifiLogic.getInstance().actions().enableWifi()

            val vm = BackupRestoreViewModel(serialId, enableWifiDisposable)
            // bindBackNavigation is private, so calling it here is what gives a Factory-built
            // instance its back-navigation gating.
            vm.bindBackNavigation()
            repo.backup.refresh()

            @Suppress("UNCHECKED_CAST") return vm as T
        }
    }

    /**
     ALERTS
     */
    internal fun alertForDelete(record: BackupRecordInterface) {
        _confirmationAlerts.value = OneTimeConsumable(RecordConfirmationAlert(
            message = descriptionDelete,
            buttonText = deleteButtonText,
            record = record,
            action = RecordAction.DELETE) )
    }


    internal fun alertForMerge(record: BackupRecordInterface) {
        _confirmationAlerts.value = OneTimeConsumable(RecordConfirmationAlert(
            message = descriptionMerge,
            buttonText = mergeButtonText,
            record = record,
            action = RecordAction.MERGE) )
    }


    internal fun alertForOverwrite(record: BackupRecordInterface) {
        _confirmationAlerts.value = OneTimeConsumable(RecordConfirmationAlert(
            message = descriptionOverwrite,
            buttonText = overwriteButtonText,
            record = record,
            action = RecordAction.OVERWRITE) )
    }


    /**
     * The record operations get empty callbacks, so their results are ignored, and any other
     * action value does nothing.
     */
    internal fun onConfirmedAlert(record: BackupRecordInterface, action: RecordAction) {
        when (action) {
            RecordAction.DELETE -> { record.delete {} }
            RecordAction.MERGE -> { record.merge {} }
            RecordAction.OVERWRITE -> { record.overwrite {} }
            else -> {}
        }
    }
}
