/*
 * Starts the app's logic singletons and its synced database in a fixed order, given a Context and
 * a CompositeDisposable. One BleInvoker instance is shared by the PNR, handshake, control,
 * database and Wi-Fi setups. Order matters: PNR comes before the handshake, and the phone UUID and
 * serial ID setups sit between the handshake and the database. The database then gets a sync gate,
 * a two-minute sync timer and its documents before db.init, default values and migrations run.
 * isOkToSync and the app-ready callback are the hooks that the database and the handshake call
 * back into later.
 */
package com.jalmetia.myme;

import android.content.Context;

import com.interfaces.JalmetiaIntent;
import com.zaldevio.AppReadyToSendVerificationCode;
import com.jalmetia.ble.invoker.BleInvoker;
import com.jalmetia.db.MainThreadDbStartegy;
import com.jalmetia.db.JalmetiaDatabase;
import com.jalmetia.db.sync.SyncTriggers;
import com.jalmetia.logic_common.BleLogic;
import com.jalmetia.logic_common.Handshake.HandshakeLogic;
import com.jalmetia.logic_common.PNRLogic;
import com.jalmetia.logic_common.PhoneUuidLogic;
import com.jalmetia.logic_common.SystemLogic;
import com.jalmetia.logic_common.wifi.WifiLogic;
import com.jalmetia.logic_myme.ControlLogic;
import com.jalmetia.logic_myme.MyMeSystemLogic;
import com.jalmetia.logic_myme.ReminderLogic;
import com.jalmetia.logic_myme.db.DBActions;
import com.jalmetia.logic_myme.db.db;
import com.jalmetia.logic_myme.firebase.MymeFirebase;
import com.jalmetia.logic_myme.locations.LocationsLogic;
import com.jalmetia.logic_myme.meStatsLogic.MeStatsLogic;
import com.jalmetia.logic_myme.migrations.Migrations;
import com.jalmetia.logic_myme.onboarding.OnboardingLogic;
import com.jalmetia.logic_myme.phoneContacts.PhoneContactsHelper;
import com.jalmetia.logic_myme.serialId.MyMeSerialIdManager;
import com.jalmetia.logic_myme.suggestions.SimilarPeopleLogic;
import com.rest.model.APIVersion;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LogicManager {


    public static void init(Context ctxt, CompositeDisposable compositeDisposable) {
        MymeFirebase.INSTANCE.init(ctxt);

        BleInvoker invoker = BleInvoker.getInstance();
        BleLogic.getInstance().init();

        //pnr should be inited before handshake
        PNRLogic.getInstance().init(true, invoker);

        // The handshake receives the API version, the local intent list (which holds only PNR's
        // intent, so PNR must already be initialised) and a callback that delays its runnable
        // until the app is in the foreground.
        HandshakeLogic.INSTANCE.init(ctxt, true, invoker, new APIVersion().getVersion(), getLocalIntents(), createAppReadyCallback());
        // ControlLogic ignores repeat init calls, so this call binds it to the shared invoker for
        // good.
        ControlLogic.getInstance().init(ctxt, true, invoker);

        // should be after HandshakeLogic#init and before Database init !
        PhoneUuidLogic.getInstance().init(ctxt);
        PhoneContactsHelper.INSTANCE.init(MyMeApplicationKt.getApp());

        // should be after HandshakeLogic#init and before Database init !
        MyMeSerialIdManager.INSTANCE.init(ctxt);

        //we need this inited regardless of OnboardingCompleted
        SystemLogic.getInstance().init();
        MyMeSystemLogic.INSTANCE.init();
        PhoneUuidLogic.getInstance().init(ctxt);
        ReminderLogic.INSTANCE.init(ctxt);
        SimilarPeopleLogic.INSTANCE.init(ctxt, compositeDisposable);
        OnboardingLogic.init(ctxt);
        MeStatsLogic.initSp(ctxt);

        JalmetiaDatabase database = JalmetiaDatabase.INSTANCE;
        database.init(invoker, ctxt, false);
        // Every sync attempt asks isOkToSync below, per collection, whether it may proceed.
        database.setIsOkToSync(LogicManager::isOkToSync);
        database.setSyncTimer(2, TimeUnit.MINUTES);
        database.setMainThreadDbStrategy(MainThreadDbStartegy.ALLOW); //todo decide which strategy
        database.registerDocument(db.getFaces(), new SyncTriggers());
        database.registerDocument(db.getBackup(), new SyncTriggers());
        database.registerDocument(db.getLocations(), new SyncTriggers());
        database.registerDocument(db.getConsole(), new SyncTriggers());
        database.registerDocument(db.getText(), new SyncTriggers());
        // Only the swu document gets non-default triggers. The other five documents all use the
        // no-argument SyncTriggers.
        database.registerDocument(db.getSwu(), new SyncTriggers(true, true, false, false));
        // insert empty swu collection to db first thing
        database.reinitalize(db.getSwu().getDocName());
        db.init(); //todo handle this, this writes to swu so it should be after We register swu etc...
        DBActions.initDefaultValuesIfNeeded(ctxt);
        Migrations.start(ctxt, 136);
        LocationsLogic.INSTANCE.init(ctxt);
        WifiLogic.getInstance().init(true, invoker);
    }

    /**
     * The swu collection may sync as soon as the BLE invoker is ready, even before onboarding.
     * Every other collection needs onboarding passed and a connected handshake. The name check
     * ignores case, so a name that differs from swu's document name only in case is treated as
     * swu.
     */
    private static boolean isOkToSync(String collection) {
        if (collection.equalsIgnoreCase(db.getSwu().getDocName())) {
            return BleInvoker.getInstance().getIsReady();
        }
        return OnboardingLogic.isOnboardingPassed() && HandshakeLogic.INSTANCE.isConnected();
    }

    /**
     * Builds a new list on each call, holding only PNRLogic's intent. That is why PNR is
     * initialised before the handshake.
     */
    private static List<JalmetiaIntent> getLocalIntents() {
        List<JalmetiaIntent> intents = new ArrayList<>();

        intents.add(PNRLogic.getInstance().getIntent());

        return intents;
    }

    public static void clearSerialIdFromPreferences(Context context) {
        DBActions.clearSerialIdFromPreferences(context);
    }

    private static AppReadyToSendVerificationCode createAppReadyCallback() {
        // When given a runnable, the callback waits for the first true value from the foreground
        // stream and then runs the runnable. take(1) ends the subscription after that single run.
        return runnable -> JalmetiaActivity.isAppInForegroundRx().filter(app -> app).take(1).subscribe(aBoolean -> runnable.run());
    }
}
