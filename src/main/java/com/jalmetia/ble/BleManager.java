/*
 * Process-wide BLE coordinator that takes the phone from no device to a connected peripheral: it
 * scans, then obtains an OS companion association on API 26+, then connects through a
 * RemoteBleCommunicator. Every transition goes through changeState, which publishes to a
 * BehaviorSubject and tears down the scanner or communicator when their state is left. Because of
 * that, those two fields and mState are shared state guarded by the instance lock. The chosen MAC
 * and an auto-connect flag persist in default SharedPreferences, which lets the constructor resume
 * a connection. Public Rx streams re-expose scanner and communicator events, so callers can
 * subscribe before either exists.
 */
package com.jalmetia.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syroza.LogKt;
import com.syroza.Logging;
import com.jalmetia.ble.connecting.BleConnector;
import com.jalmetia.ble.customLog.BleLogger;
import com.jalmetia.ble.interfaces.CharacteristicReadCallback;
import com.jalmetia.ble.interfaces.CharacteristicWriteCallback;
import com.jalmetia.ble.multiProcess.BgBleService;
import com.jalmetia.ble.multiProcess.CharacteristicChangedEvent;
import com.jalmetia.ble.multiProcess.RemoteBleCommunicator;
import com.jalmetia.ble.pairing.BlePairingUtilsKt;
import com.jalmetia.ble.scanning.BleScanner;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BleManager {
    /**
     * Overwritten by each createInstance; getInstance returns null until the first call.
     */
    private static BleManager instance;

    private BleScanner scanner = null;
    private RemoteBleCommunicator communicator = null;
    /**
     * Last MTU reported by a communicator, written from its Rx callback, hence volatile; 0 until a
     * value arrives, and changeState does not reset it.
     */
    private volatile int mtuSize = 0;

    /**
     * The latest call wins: the field is overwritten even when an instance exists, so code still
     * holding the old reference keeps talking to a separate manager.
     */
    public synchronized static void createInstance(Application app, BleConfig bleConfig) {
        if(instance != null) {
            LogKt.getLogger().verbose("there is a previous instance, will create a new instance anyway");
        }
        instance = new BleManager(app, bleConfig);
    }

    public synchronized static BleManager getInstance() {
        return instance;
    }

    public enum ConnectionState {
        IDLE,
        SCANNING,
        ASSOCIATING,
        CONNECTING,
        CONNECTED
    }

    /**
     * switchMap re-resolves the communicator on every distinct state and drops the previous
     * communicator's stream; when none is held it emits UNDEFINED once.
     */
    public synchronized Observable<BleConnector.State> getConnectionDetails() {
        return stateRx.switchMap(new Function<ConnectionState, ObservableSource<? extends BleConnector.State>>() {
            @Override
            public ObservableSource<? extends BleConnector.State> apply(ConnectionState connectionState) throws Exception {
                // The function runs on an io thread because stateRx uses observeOn, so the lock is
                // taken to read communicator consistently with connect and changeState.
                synchronized (BleManager.this) {
                    if(communicator != null) {
                        return communicator.getStateRx();
                    }
                }
                return Observable.just(BleConnector.State.UNDEFINED);
            }
        });
    }

    /**
     * Emits nothing, rather than false, while no communicator exists; distinctUntilChanged also
     * hides a repeated value when the switch lands on a new communicator's stream.
     */
    public synchronized Observable<Boolean> isConnectionOutOfRange() {
        return stateRx.switchMap(new Function<ConnectionState, ObservableSource<? extends Boolean>>() {
            @Override
            public ObservableSource<? extends Boolean> apply(ConnectionState connectionState) throws Exception {
                synchronized (BleManager.this) {
                    if(communicator != null) {
                        return communicator.isConnectionOutOfRange();
                    }
                }
                return Observable.empty();
            }
        }).distinctUntilChanged();
    }

    public static class ARMScanResult {
        public String deviceId;
        public boolean isBtnPress;

        public ARMScanResult(String deviceId, int status, boolean isBtnPress) {
            this.deviceId = deviceId;
            this.isBtnPress = isBtnPress;
        }
    }

    /**
     * _stateRx is the writable source; stateRx drops repeats and delivers on Schedulers.io(), so
     * subscribers see a change asynchronously, possibly after changeState has returned and
     * released the lock.
     */
    private BehaviorSubject<ConnectionState> _stateRx;
    public Observable<ConnectionState> stateRx;
    /**
     * True only for CONNECTED; a drop back to CONNECTING maps to false.
     */
    public Observable<Boolean> isConnectedRx;
    public synchronized Observable<Boolean> isBTEnabledRx() {
        return phoneState.isPhoneBleEnabledRx();
    }
    public synchronized boolean isBTEnabled() {
        return phoneState.isPhoneBleEnabled();
    }
    public synchronized Observable<Boolean> isLocationEnabledRx() {
        return locationServicesStateHelper.isLocationEnabledRx();
    }
    public synchronized boolean isLocationEnabled() {
        return locationServicesStateHelper.isLocationEnabled();
    }


    private BehaviorSubject<String> _lastConnectedMacIdRx;

    private PublishSubject<ARMScanResult> _scanResultsRx;
    public Observable<ARMScanResult> scanResultsRx;

    private PublishSubject<CharacteristicChangedEvent> _characteristicChangedRx;

    public Observable<CharacteristicChangedEvent> characteristicChangedRx;

    private BleConfig bleConfig;
    private Application app;

    /**
     * Null until the constructor's first changeState; also read without the lock by isConnected,
     * hence volatile.
     */
    private volatile ConnectionState mState;
    private String lastConnectedMacId;

    /**
     * In-memory copy of the persisted connect_on_init flag: true after a user connect, false after
     * a user disconnect.
     */
    private boolean shouldConnectOnInit;
    private final PhoneBleStateHelper phoneState;
    private final LocationServicesStateHelper locationServicesStateHelper;
    private final BleLogger logger;

    /**
     * The subjects are wired before any state is emitted. Since mState starts null, the first
     * changeState(IDLE) does emit, and distinctUntilChanged merges it with the subject's default
     * IDLE.
     */
    private BleManager(Application app, BleConfig bleConfig) {
        _stateRx = BehaviorSubject.createDefault(ConnectionState.IDLE);
        stateRx = _stateRx.distinctUntilChanged().observeOn(Schedulers.io());
        isConnectedRx = stateRx.map(new Function<ConnectionState, Boolean>() {
            @Override
            public Boolean apply(ConnectionState connectionState) {
                return connectionState == ConnectionState.CONNECTED;
            }
        });


        _lastConnectedMacIdRx = BehaviorSubject.createDefault("");
        _lastConnectedMacIdRx.distinctUntilChanged();

        _scanResultsRx = PublishSubject.create();
        scanResultsRx = _scanResultsRx.distinctUntilChanged();

        _characteristicChangedRx = PublishSubject.create();
        characteristicChangedRx = _characteristicChangedRx.distinctUntilChanged();



        this.app = app;
        this.bleConfig = bleConfig;
        phoneState = new PhoneBleStateHelper(this.app);
        locationServicesStateHelper = new LocationServicesStateHelper(app);
        logger = new BleLogger(app);
        // Both preference reads must happen before the reconnect check below, which depends on
        // them.
        lastConnectedMacId = getLastConnectedMacId();
        shouldConnectOnInit = getConnectOnInit();
        _lastConnectedMacIdRx.onNext(getLastConnectedMacId());

        changeState(ConnectionState.IDLE);
        // Auto-reconnects only when a MAC is stored, that MAC is associated (always true below API
        // 26), and the last user action was not a disconnect. State is CONNECTING until the
        // communicator reports a stable connection.
        if(wasConnected() && hasAssociation(lastConnectedMacId) && shouldConnectOnInit) {
            changeState(ConnectionState.CONNECTING);
            // Unlike connect(), this path does not persist the MAC again, since it was just read
            // from preferences.
            communicator = new RemoteBleCommunicator(app, lastConnectedMacId);
            listenToCommunicator(communicator);
        }
    }

    /**
     * True when a MAC is stored; the empty string is the no-device marker written by
     * userAskingToDeleteConnection.
     */
    public boolean wasConnected() {
        return !TextUtils.isEmpty(lastConnectedMacId);
    }

    public BleConfig getBleConfig() {
        return bleConfig;
    }

    public int getNegotiatedMtuSize() {
        return mtuSize;
    }

    /**
     * Disconnects first, then in the completion clears the stored MAC, drops any OS association
     * and optionally deletes the phone's bond. Because userAskingToDisconnect runs its callback
     * synchronously, all of this happens on the calling thread while the manager lock is held.
     */
    public void userAskingToDeleteConnection(boolean alsoDeviceFromPhone, Runnable onComplete) {
        userAskingToDisconnect(new Runnable() {
            @Override
            public void run() {
                //store locally
                String oldDeviceIdToDelete = getLastConnectedMacId();

                //remove locally
                setLastConnectedMacId("");

                //remove locally or globally
                if(hasAssociation(oldDeviceIdToDelete)) {
                    // The old id is read before setLastConnectedMacId("") overwrites the only
                    // copy. Below API 26 hasAssociation is always true but disassociate does
                    // nothing, so this only has an effect on API 26+.
                    disassociate(oldDeviceIdToDelete);
                }

                //remove from phone
                BluetoothManager btm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
                // requireNonNull throws NullPointerException if there is no Bluetooth system
                // service; the adapter itself can still be null and is checked below.
                BluetoothAdapter btAdapter = Objects.requireNonNull(btm).getAdapter();

                // The empty check keeps "" away from getRemoteDevice, which throws
                // IllegalArgumentException for a string that is not a valid MAC address.
                if(alsoDeviceFromPhone && !oldDeviceIdToDelete.isEmpty() && btAdapter != null) {
                    BluetoothDevice deviceFromId = btAdapter.getRemoteDevice(oldDeviceIdToDelete);
                    BlePairingUtilsKt.reflectDeleteBondInformation(deviceFromId, this);
                }

                //callback
                if(onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * IDLE makes changeState stop both the scanner and any communicator; clearing connect_on_init
     * stops the next construction from auto-reconnecting. onComplete runs while this lock is still
     * held.
     */
    public synchronized void userAskingToDisconnect(Runnable onComplete) {
        LogKt.getLogger().verbose("userAskingToDisconnect");

        //kill everything if running: connection, scanning
        changeState(ConnectionState.IDLE);
        setConnectOnInit(false);

        if(onComplete != null) {
            onComplete.run();
        }
    }



    /**
     * Three cases. With no stored MAC, it scans and associates the first device found. With a
     * stored MAC that has no companion association on API 26+, it rescans until that MAC appears
     * and then associates. Otherwise it connects directly. The flag is set first so that a restart
     * resumes the connection.
     */
    public synchronized void userAskingToConnect() {
        LogKt.getLogger().verbose("will connect the user-app to peripheral");
        setConnectOnInit(true);
        if(lastConnectedMacId.isEmpty()) {
            scan();
        } else if(!hasAssociation(lastConnectedMacId)) {
            migrateAssociation(lastConnectedMacId);
        } else {
            connect(lastConnectedMacId);
        }
    }

    public PhoneBleStateHelper getPhoneState() {
        return phoneState;
    }

    /**
     * Without a communicator the callback fails at once on the caller's thread and reports
     * lastConnectedMacId, which may be ""; the callback must be non-null.
     */
    public synchronized void writeCharacteristic(UUID charUUID, byte[] data, CharacteristicWriteCallback callback) {
        if(communicator == null) {
            callback.onCharacteristicWriteResult(lastConnectedMacId, charUUID, false, "not connected to peripheral");
            return;
        }
        communicator.writeCharacteristic(charUUID, data, callback);
    }

    /**
     * Same immediate failure path as writeCharacteristic, with null data.
     */
    public synchronized void readCharacteristic(UUID charUUID, CharacteristicReadCallback callback) {
        if(communicator == null) {
            callback.onCharacteristicReadResult(lastConnectedMacId, charUUID, false, null, "not connected to peripheral");
            return;
        }
        communicator.readCharacteristic(charUUID, callback);
    }

    /**
     * Null whenever no communicator is held, e.g. in IDLE, SCANNING or ASSOCIATING.
     */
    public synchronized String getBleConnectionLogFilePath() {
        if(communicator != null) {
            return communicator.getBleLogFilePath();
        }
        return null;
    }

    /**
     * Updates the field, the subject and the preference key file_key together; apply() writes to
     * disk asynchronously.
     */
    private synchronized void setLastConnectedMacId(String macId) {
        Logger.LOGD("setting setLastConnectedMacId to " + macId, true);
        lastConnectedMacId = macId;
        _lastConnectedMacIdRx.onNext(lastConnectedMacId);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("file_key", macId);
        editor.apply();
    }

    /**
     * Returns "" when nothing is stored, which wasConnected treats as no device.
     */
    private synchronized String getLastConnectedMacId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs != null) {
            return prefs.getString("file_key", "");
        } else {
            return "";
        }
    }


    private synchronized Boolean getConnectOnInit() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if(prefs != null) {
            return prefs.getBoolean("connect_on_init", false);
        } else {
            return false;
        }
    }

    private synchronized void setConnectOnInit(Boolean shouldConnectOnInit) {
        this.shouldConnectOnInit = shouldConnectOnInit;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("connect_on_init", shouldConnectOnInit);
        editor.apply();
    }

    /**
     * mState is set before the equality check, so repeating the current state is a no-op. Example:
     * CONNECTED to SCANNING kills the communicator, CONNECTING to CONNECTED kills nothing, and
     * SCANNING to CONNECTING kills the scanner.
     */
    private synchronized void changeState(ConnectionState state) {
        ConnectionState oldState = mState;
        mState = state;
        if (state == oldState) return;
        _stateRx.onNext(mState);
        // stop the scanner and the communicator when leaving their states
        if (state != ConnectionState.SCANNING) {
            if (scanner != null) {
                LogKt.getLogger().verbose("will kill scanner");
                scanner.kill();
                scanner = null;
                LogKt.getLogger().verbose("did kill scanner");
            }
        }

        if (Arrays.asList(ConnectionState.CONNECTING, ConnectionState.CONNECTED).contains(oldState)) {
            if (!Arrays.asList(ConnectionState.CONNECTING, ConnectionState.CONNECTED).contains(state)) {
                if (communicator != null) {
                    LogKt.getLogger().verbose("will kill communicator");
                    communicator.kill();
                    communicator = null;
                    LogKt.getLogger().verbose("did kill communicator");
                }
            }
        }
    }

    /**
     * Switching to SCANNING first kills any communicator left from a connecting state; the new
     * scanner survives because the state stays SCANNING.
     */
    private synchronized void scan() {
        if (scanner != null) {
            LogKt.getLogger().warning("scanner already open. ignoring");
            return;
        }

        changeState(ConnectionState.SCANNING);
        scanner = new BleScanner(app, phoneState, bleConfig, false, locationServicesStateHelper);
        scanner.getScanResultsRx().subscribe(new Consumer<ARMScanResult>() {
            @Override
            public void accept(ARMScanResult _armScanResult) throws Exception {
                _scanResultsRx.onNext(_armScanResult);
            }
        });
        // take(1) means only the first reported device MAC starts association; later results still
        // reach scanResultsRx.
        scanner.getScannedMyMeMacAddressRx().take(1).subscribe(new Consumer<String>() {
            @Override
            public void accept(String macId) {
                associate(macId);
            }
        });

        BgBleService.beQuiteForOtherAppPeripheralSearch(app);
    }

    /**
     * An exact, case-sensitive string match against the companion associations; below API 26 every
     * MAC counts as associated.
     */
    private synchronized boolean hasAssociation(String macId) {
        if (Build.VERSION.SDK_INT >= 26) {
            CompanionDeviceManager deviceManager = app.getSystemService(CompanionDeviceManager.class);
            List<String> associations = deviceManager.getAssociations();
            return associations.contains(macId);
        } else return true;
    }

    private synchronized void disassociate(String macId) {
        if (Build.VERSION.SDK_INT >= 26) {
            CompanionDeviceManager deviceManager = app.getSystemService(CompanionDeviceManager.class);
            deviceManager.disassociate(macId);
        }
    }

    /**
     * Devices that are already associated skip the association activity and connect straight away.
     */
    private synchronized void associate(final String bleMacAddress) {
        if (hasAssociation(bleMacAddress)) {
            connect(bleMacAddress);
            return;
        }

        changeState(ConnectionState.ASSOCIATING);
        // Lifecycle replays catch-up events to a newly added observer, so if the app is already in
        // the foreground ON_RESUME arrives at once; otherwise the activity launches on the next
        // resume, and alreadyRan blocks any later launches.
        final LifecycleEventObserver observer = new LifecycleEventObserver() {
            private boolean alreadyRan = false;
            @Override
            synchronized public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
                if (alreadyRan) return;
                if (event != Lifecycle.Event.ON_RESUME) {
                    return;
                }
                alreadyRan = true;
                app.startActivity(AssociateBleAddressActivity.createIntent(app, bleMacAddress));

                BgBleService.beQuiteForOtherAppPeripheralSearch(app);
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);

        // Wait for association to complete. un-do the lifecycle observer.
        stateRx.filter(new Predicate<ConnectionState>() {
            @Override
            public boolean test(ConnectionState connectionState) {
                // stateRx replays the current ASSOCIATING on subscribe, which this filter skips,
                // so the observer is removed at the first later state, such as CONNECTING or IDLE.
                return connectionState != ConnectionState.ASSOCIATING;
            }
        }).take(1).subscribe(new Consumer<ConnectionState>() {
            @Override
            public void accept(ConnectionState connectionState) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(observer);
            }
        });
    }

    /**
     * Package-private entry for the association flow; when connect() creates a communicator it
     * leaves ASSOCIATING, which also removes the lifecycle observer.
     */
    synchronized void onDeviceAssociatedWithOs(final String macId) {
        connect(macId);
    }

    /**
     * Waits for the stored MAC to be seen again before asking for association. If a scanner is
     * already running, scan() returns early, but this filter still attaches to the shared results.
     */
    private synchronized void migrateAssociation(final String macId) {
        scan();
        scanResultsRx.filter(new Predicate<ARMScanResult>() {
            @Override
            public boolean test(ARMScanResult armScanResult) {
                return armScanResult.deviceId.equals(macId);
            }
        }).take(1).subscribe(new Consumer<ARMScanResult>() {
            @Override
            public void accept(ARMScanResult armScanResult) throws Exception {
                associate(macId);
            }
        });
    }

    /**
     * Asking again for the MAC already being handled is a no-op, while a different MAC kills the
     * old communicator first. The MAC is persisted before CONNECTING is emitted, and a move within
     * CONNECTING/CONNECTED never makes changeState kill the communicator just created.
     */
    private synchronized void connect(String macId) {
        LogKt.getLogger().logSensitiveData(
                Logging.Levels.VERBOSE,
                "will connect to " + macId,
                "will connect to peripheral"
        );

        if(communicator != null && !communicator.getMacAddress().equals(macId)) {
            communicator.kill();
            communicator = null;
        }
        if(communicator == null) {
            communicator = new RemoteBleCommunicator(app, macId);
            listenToCommunicator(communicator);
            setLastConnectedMacId(macId);
            changeState(ConnectionState.CONNECTING);
        }
    }

    /**
     * A stable link maps to CONNECTED and its loss back to CONNECTING, which keeps the
     * communicator alive. synchronized on accept locks the Consumer, and changeState takes the
     * manager lock itself.
     */
    private synchronized void listenToCommunicator(RemoteBleCommunicator communicator) {
        communicator.getMtuSizeRx().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer _mtuSize) {
                mtuSize = _mtuSize;
            }
        });
        communicator.isStableConnectedRx().subscribe(new Consumer<Boolean>() {
            @Override
            synchronized public void accept(Boolean aBoolean) {
                if (aBoolean) {
                    changeState(ConnectionState.CONNECTED);
                } else {
                    changeState(ConnectionState.CONNECTING);
                }
            }
        });
        communicator.getCharacteristicChangedRx().subscribe(new Consumer<CharacteristicChangedEvent>() {
            @Override
            public void accept(CharacteristicChangedEvent event) throws Exception {
                _characteristicChangedRx.onNext(event);

            }
        });
    }

    /**
     * Reads mState directly, so it can report CONNECTED before stateRx subscribers, served on io
     * threads, have seen it.
     */
    public synchronized boolean isConnected() {
        return this.mState == ConnectionState.CONNECTED;
    }

    public synchronized File getBleLogFile() {
        return logger.getBleLogsFile();
    }

}
