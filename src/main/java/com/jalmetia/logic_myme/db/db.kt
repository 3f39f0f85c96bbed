/*
 * Single global entry point holding the app's sync documents and a derived ComputedData. init()
 * must run before computedData is read. It creates ComputedData, then recalculates it on the
 * computation scheduler whenever faces become ready, change from sessions, or reset. Separately,
 * it triggers a full database sync each time the handshake connection and the onboarding state
 * combine to both be true.
 */
package com.jalmetia.logic_myme.db

import com.jalmetia.db.JalmetiaDatabase
import com.jalmetia.db.sync.objectBasedDoc.ObjectDocument
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_myme.computedData.ComputedData
import com.jalmetia.logic_myme.db.backupRestore.BackupRestoreDocument
import com.jalmetia.logic_myme.db.console.ConsoleDocument
import com.jalmetia.logic_myme.db.faces.FacesDocument
import com.jalmetia.logic_myme.db.locations.LocationsDocument
import com.jalmetia.logic_myme.db.text.TextDocument
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.onboarding.OnboardingLogic
import com.jalmetia.syncDocs.swu.SwuSyncObject
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

object db {

    /**
     * This is a lateinit property, so reading it before init() throws
     * UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var computedData: ComputedData
        private set

    @JvmStatic
    val faces = FacesDocument()
    @JvmStatic
    val locations = LocationsDocument()
    @JvmStatic
    val console = ConsoleDocument()
    @JvmStatic
    val text = TextDocument()
    @JvmStatic
    val backup = BackupRestoreDocument()
    /**
     * The data-class copy() is shallow, so the nested nextVersionState is copied separately so
     * that the copy does not share it.
     */
    @JvmStatic
    val swu = ObjectDocument("software_upgrade", SwuSyncObject::class.java, { it.copy(nextVersionState = it.nextVersionState?.copy()) }, "39.0.0", false)

    /**
     * This should be called once, because each call replaces computedData and adds another pair of
     * subscriptions.
     */
    @JvmStatic
    fun init(){
        initComputedData()
        initSyncRequests()
    }

    private fun initComputedData(){
        computedData = ComputedData()

        // Recalculate when faces become ready, change from sessions, or are reset
        val trigger = Observable.merge(
            faces.isReadyRx.toSingleDefault(Unit).toObservable(),
            faces.changesFromSessions.map{},
            faces.resetEvents)

        // With LATEST, triggers that arrive during a slow calculate() are collapsed into the most
        // recent one.
        trigger.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.computation())
            .subscribe{
                computedData.calculate()
            }.neverDispose()
    }

    private fun initSyncRequests(){
        // This fires again whenever either source emits while both are true, so each reconnect
        // after onboarding re-runs syncAll().
        Observables.combineLatest(
                HandshakeLogic.isConnectedRx(),
                OnboardingLogic.onboardingFinishedState)
            .filter { it.first && it.second }
            .subscribe {
                JalmetiaDatabase.syncAll()
            }.neverDispose()
    }

}
