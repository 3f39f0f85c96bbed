/*
 * Reads device information and power characteristics over BLE and republishes them as
 * BehaviorSubject streams, so late subscribers get the latest value. startListening issues one-off
 * reads of battery, charger, serial id, software and hardware version. It then subscribes once to
 * BleManager change events, which update only battery and charger. stopListening disposes that
 * subscription and resets battery and charger to empty Optionals, while the string streams keep
 * their last values. init seeds those empty Optionals so the two streams hold a value before any
 * read completes.
 */
package com.jalmetia.logic_common;

import com.interfaces.generic.Optional;
import com.syroza.LogKt;
import com.jalmetia.ble.BleManager;
import com.jalmetia.ble.interfaces.CharacteristicReadCallback;
import com.jalmetia.ble.multiProcess.CharacteristicChangedEvent;
import com.jalmetia.ble.parser.BlePacketsParser;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.util.UUID;

public class SystemLogic {
    private static SystemLogic instance = new SystemLogic();

    /**
     * An empty Optional signals an unknown value for battery and charger. The private subjects are
     * written here, and the public fields expose them typed as Observable.
     */
    private BehaviorSubject<Optional<Boolean>> _chargerStateRx = BehaviorSubject.create();
    public Observable<Optional<Boolean>> chargerStateRx = _chargerStateRx;
    private BehaviorSubject<Optional<Integer>> _batteryRx = BehaviorSubject.create();
    public Observable<Optional<Integer>> batteryRx = _batteryRx;
    /**
     * The string streams have no empty state: they hold no value until the first successful read.
     */
    private BehaviorSubject<String> _serialDeviceIdRx = BehaviorSubject.create();
    public Observable<String> serialDeviceIdRx = _serialDeviceIdRx;
    private BehaviorSubject<String> _softwareVersionRx = BehaviorSubject.create();
    public Observable<String> softwareVersionRx = _softwareVersionRx;
    private BehaviorSubject<String> _hardwareVersionRx = BehaviorSubject.create();
    public Observable<String> hardwareVersionRx = _hardwareVersionRx;
    /**
     * Non-null only while subscribed to change events.
     */
    private Disposable listeningToCharacteristicChangedDisposable = null;

    /**
     * Returns null before the first successful version read, because the subject holds no value
     * yet.
     */
    public String getSoftwareVersion() {return _softwareVersionRx.getValue();}
    public String getHardwareVersion() {return _hardwareVersionRx.getValue();}
    public static SystemLogic getInstance() {
        return instance;
    }
    public void init() {
        resetObserverables();
    }
    private void resetObserverables() {
        _chargerStateRx.onNext(new Optional<Boolean>(null));
        _batteryRx.onNext(new Optional<Integer>(null));
    }
    /**
     * Appends each byte as a char until the first zero byte or the end of the array. For example,
     * {65, 66, 0, 67} gives "AB". A null array gives null, which the callers treat as a failed
     * read, and an empty array gives "".
     */
    private String readString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder serialNumberBuilder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            }
            serialNumberBuilder.append(String.format("%c", data[i]));
        }
        return serialNumberBuilder.toString();
    }
    private void onCharacteristicChangedEvent(CharacteristicChangedEvent event) {
        UUID uuid = event.getUuid();
        // Two independent checks rather than else-if; an event whose UUID matches neither is
        // ignored.
        boolean isBatteryChar = uuid.equals(BleLogic.getBatteryChar());
        boolean isChargerChar = uuid.equals(BleLogic.getChargerChar());
        if (isBatteryChar) {
            setBattery(event.getValue());
        }
        if (isChargerChar) {
            setCharger(event.getValue());
        }
    }
    public void startListening() {
        LogKt.getLogger().verbose("Start listening to characteristics");
        // All five reads are issued on every call, even when already listening, so calling again
        // refreshes every value. Results are published from the read callbacks, not returned here.
        readBattery();
        readCharger();
        readSerialDeviceId();
        readSWV();
        readHWV();
        // The null check keeps a single change subscription across repeated starts.
        if (listeningToCharacteristicChangedDisposable == null) {
            listeningToCharacteristicChangedDisposable =
                    BleManager.getInstance().characteristicChangedRx.subscribe(new Consumer<CharacteristicChangedEvent>() {
                        @Override
                        public void accept(CharacteristicChangedEvent characteristicChangedEvent) throws Exception {
                            onCharacteristicChangedEvent(characteristicChangedEvent);
                        }
                    });
        }
    }
    public void stopListening() {
        LogKt.getLogger().verbose("Stop listening to characteristics");
        if (listeningToCharacteristicChangedDisposable != null) {
            listeningToCharacteristicChangedDisposable.dispose();
            listeningToCharacteristicChangedDisposable = null;
        }
        // Subscribers then see battery and charger as unknown after stopping.
        resetObserverables();
    }
    private void readSerialDeviceId() {
        BleManager.getInstance().readCharacteristic(BleLogic.getSerialDeviceIdChar(), new CharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadResult(String gattAddress, UUID uuid, boolean success, byte[] value, String errorString) {
                // When the read succeeds but returns null bytes, readString yields null and the
                // warning branch runs. A failed read logs errorString. In both cases nothing is
                // published.
                if (success == true) {
                    String str = readString(value);
                    if (str != null) {
                        _serialDeviceIdRx.onNext(str);
                        LogKt.getLogger().info("got serialDeviceId: " + str);
                    } else {
                        LogKt.getLogger().warning("can't get serialDeviceId");
                    }
                } else {
                    LogKt.getLogger().warning("error readSerialDeviceId " + errorString);
                }
            }
        });
    }


    /**
     * Handled like readSerialDeviceId, but publishes to the hardware version stream.
     */
    private void readHWV() {
        BleManager.getInstance().readCharacteristic(BleLogic.getHWVChar(), new CharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadResult(String gattAddress, UUID uuid, boolean success, byte[] value, String errorString) {
                if (success == true) {
                    String str = readString(value);
                    if (str != null) {
                        LogKt.getLogger().verbose("got - hardwareVersion: " + str);
                        _hardwareVersionRx.onNext(str);
                    } else {
                        LogKt.getLogger().warning("can't get hardwareVersion");
                    }
                } else {
                    LogKt.getLogger().warning("error readHWV " + errorString);
                }
            }
        });
    }
    /**
     * Handled like readSerialDeviceId, but publishes to the software version stream.
     */
    private void readSWV() {
        BleManager.getInstance().readCharacteristic(BleLogic.getSWVChar(), new CharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadResult(String gattAddress, UUID uuid, boolean success, byte[] value, String errorString) {
                if (success == true) {
                    String str = readString(value);
                    if (str != null) {
                        LogKt.getLogger().verbose("got - softwareVersion: " + str);
                        _softwareVersionRx.onNext(str);
                    } else {
                        LogKt.getLogger().warning("can't get softwareVersion");
                    }
                } else {
                    LogKt.getLogger().warning("error readSWV " + errorString);
                }
            }
        });
    }
    private void readCharger() {
        BleManager.getInstance().readCharacteristic(BleLogic.getChargerChar(), new CharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadResult(String gattAddress, UUID uuid, boolean success, byte[] value, String errorString) {
                // A failure or null bytes only log, so the charger stream keeps its previous or
                // empty value.
                if (success == true && value != null) {
                    setCharger(value);
                } else {
                    LogKt.getLogger().warning("error readCharger: " + errorString);
                }
            }
        });

    }
    private void readBattery() {
        BleManager.getInstance().readCharacteristic(BleLogic.getBatteryChar(), new CharacteristicReadCallback() {
            @Override
            public void onCharacteristicReadResult(String gattAddress, UUID uuid, boolean success, byte[] value, String errorString) {
                if (success == true && value != null) {
                    setBattery(value);
                } else {
                    LogKt.getLogger().warning("error readBattery: " + errorString);
                }
            }
        });
    }
    private void setCharger(byte[] value) {
        // The value is parsed with BlePacketsParser.getIntValue using arguments 17 and 0. Only 1
        // or 2 count as connected, so 2 publishes Optional(true) while 0 or 3 publish
        // Optional(false).
        int state = BlePacketsParser.getIntValue(value, 17, 0);
        boolean isConnected;
        if (state == 0) {
            isConnected = false;
        } else if (state == 1 || state == 2) {
            isConnected = true;
        } else {
            isConnected = false;
        }
        LogKt.getLogger().verbose("got - chargerConnected: " + isConnected);
        _chargerStateRx.onNext(new Optional(isConnected));
    }
    private void setBattery(byte[] value) {
        // The parsed integer is published unchanged, with no range check. The same path serves
        // both direct reads and change events.
        int state = BlePacketsParser.getIntValue(value, 17, 0);
        LogKt.getLogger().verbose("got - battery: " + state);
        _batteryRx.onNext(new Optional(state));
    }
}
