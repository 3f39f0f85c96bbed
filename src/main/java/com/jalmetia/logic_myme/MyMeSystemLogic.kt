/*
 * Turns battery and charger readings from SystemLogic into one Rx stream and decides when
 * SystemLogic listens for them. init wires the connection streams into a private PublishSubject: a
 * completed handshake asks for reading, and a BLE disconnect stops it. distinctUntilChanged lets
 * repeated requests start or stop listening only when the value changes. getBatteryAndChargerRx
 * combines battery, charger and handshake state and emits an empty Optional unless both readings
 * are present and the handshake is connected. init also passes each serial device id to
 * MyMeSerialIdManager, and each call adds subscriptions that are never disposed.
 */
package com.jalmetia.logic_myme

import com.interfaces.generic.Optional
import com.jalmetia.logic_common.BleLogic
import com.jalmetia.logic_common.Handshake.HandshakeLogic
import com.jalmetia.logic_common.SystemLogic
import com.jalmetia.logic_myme.helper.neverDispose
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * The MyMe System Logic is the Point of communication with the myme system and common knownledge
 * Exposing the battery levels,
 * Centralizing the reading activity of the charger and the battery and exposing them via Rx
 */
object MyMeSystemLogic {

    val chargerIsNeededRx: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    fun getBatteryAndChargerRx(): Observable<Optional<BatteryAndChargerData>> {

        // combineLatest emits nothing until each of the three sources has emitted once, then emits
        // again whenever any one of them changes.
        return Observables.combineLatest(SystemLogic.getInstance().batteryRx,
                SystemLogic.getInstance().chargerStateRx,
                HandshakeLogic.isConnectedRx()).map({ (batteryOptional: Optional<Int>, chargerOptional: Optional<Boolean>, isMymeConnected: Boolean) ->
            val batteryPercentage: Int? = batteryOptional.value
            val isChargerConnected: Boolean? = chargerOptional.value
            (if (batteryPercentage == null)
                Optional<BatteryAndChargerData>(null)
            else if (isChargerConnected == null)
                Optional<BatteryAndChargerData>(null)
            else if (!isMymeConnected)
                Optional<BatteryAndChargerData>(null)
            else
                Optional<BatteryAndChargerData>(BatteryAndChargerData(batteryPercentage, isChargerConnected, calcBatteryChargerLevel(batteryPercentage, isChargerConnected))))
        })

    }


    /**
     * A PublishSubject keeps no value, so a request sent before init subscribes is lost.
     */
    private val shouldReadChargerAndBattery: PublishSubject<Boolean> = PublishSubject.create<Boolean>()

    fun init() {

        //Start or stop reading charger and battery
        shouldReadChargerAndBattery
                .distinctUntilChanged()
                .doOnNext({
                    if (it)
                        SystemLogic.getInstance().startListening()
                })
                .doOnNext({
                    if (!it)
                        SystemLogic.getInstance().stopListening()
                })
                .subscribe()
                .neverDispose()

        BleLogic.isBleConnectedRx()
                .filter({!it})
                .doOnNext({
                    shouldReadChargerAndBattery.onNext(false)
                })
                .subscribe()
                .neverDispose()

        HandshakeLogic.isConnectedRx()
                .filter({it})
                .doOnNext({
                    shouldReadChargerAndBattery.onNext(true)
                })
                .subscribe()
                .neverDispose()


        //Serial register
        SystemLogic.getInstance().serialDeviceIdRx.subscribe({
             MyMeSerialIdManager.registerSerial(it)
        }).neverDispose()
    }

    /**
     * Has effect only after init, and only if the last value passed on was not already true.
     */
    fun startReadingChargerAndBattery() {
        shouldReadChargerAndBattery.onNext(true)
    }

    /**
     * Each input falls into exactly one branch, so the final throw is never reached. For example,
     * 15 percent with no charger gives NO_CHARGER_CRITICAL_BATTERY, 0 with no charger gives
     * MYME_ABOUT_TO_DIE, and 100 with a charger gives CHARGER_CONNECTED_FULL_BATTERY.
     */
    internal fun calcBatteryChargerLevel(batteryPercent: Int, isChargerConnected: Boolean): BatteryChargerLevel {
        return if (isChargerConnected && batteryPercent >= 100)
            BatteryChargerLevel.CHARGER_CONNECTED_FULL_BATTERY
        else if (isChargerConnected && batteryPercent < 100)
            BatteryChargerLevel.CHARGER_CONNECTED_CHARGING
        else if (!isChargerConnected && batteryPercent > 20)
            BatteryChargerLevel.NO_CHARGER_NORMAL_BATTERY
        else if (!isChargerConnected && batteryPercent in 1..20)
            BatteryChargerLevel.NO_CHARGER_CRITICAL_BATTERY
        else if (!isChargerConnected && batteryPercent <= 0)
            BatteryChargerLevel.MYME_ABOUT_TO_DIE
        else
            throw RuntimeException("Should never happen")
    }



}
