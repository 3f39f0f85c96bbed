/*
 * Exposes BLE connection state and request events as RxJava observables taken from the BleManager
 * and BleInvoker singletons. It also supplies the characteristic UUIDs that SystemLogic reads and
 * matches against change events. isBleConnectedRx reduces the manager's connection-state stream to
 * a boolean.
 */
package com.jalmetia.logic_common;

import com.syroza.LogKt;
import com.jalmetia.ble.BleManager;
import com.jalmetia.ble.invoker.ApiRx.ApiRequestsRx;
import com.jalmetia.ble.invoker.BleInvoker;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Timer;
import java.util.UUID;

public class BleLogic {
    private static BleLogic INSTANCE = new BleLogic();

    static BehaviorSubject<Boolean> reconnectGattRx = BehaviorSubject.create();
    static Timer reconnectGattToTimer = new Timer();
    static BehaviorSubject<Boolean> isMymeFarRx = BehaviorSubject.create();

    public static Observable<Boolean> isMymeFarRx(){
        return BleManager.getInstance().isConnectionOutOfRange();
    }

    public static ApiRequestsRx getApiRequestsRx() {
        return BleInvoker.getInstance().getBleRequestEventsRx();
    }
    public static Observable<Boolean> isBleConnectedRx() {
        // Every state other than CONNECTED maps to false. startWith(false) gives subscribers an
        // initial false before the manager emits anything. distinctUntilChanged drops repeats, so
        // a move between two non-connected states emits nothing new.
        return BleManager.getInstance().stateRx.map(new Function<BleManager.ConnectionState, Boolean>() {
            @Override
            public Boolean apply(BleManager.ConnectionState connectionState) {
                return connectionState == BleManager.ConnectionState.CONNECTED;
            }
        }).startWith(false).distinctUntilChanged();
    }
    public static BleLogic getInstance() {
        return INSTANCE;
    }
    public void init(){
        // Called only so the manager singleton gets obtained; the returned instance is discarded.
        BleManager.getInstance();

        LogKt.getLogger().verbose("did init ble logic");
    }
    /**
     * These package-private accessors parse a new UUID on each call. SystemLogic uses them both to
     * issue reads and to match change events with equals.
     */
    static UUID getBatteryChar() {
        return UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    }
    static UUID getChargerChar() {
        return UUID.fromString("F2208A8F-A3C3-4B27-BF8F-513CC9FD6365");

    }
    static UUID getHWVChar() {
        return UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");

    }
    static UUID getSWVChar() {
        return UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");

    }
    static UUID getSerialDeviceIdChar() {
        return UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    }



}
