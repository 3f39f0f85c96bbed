/*
 * Stores the device's ANDROID_ID in default shared preferences and keeps the previous value when
 * it changes, so callers can read both the current and the prior phone id. init(Context) has to
 * run before getPhoneUuid, which throws while no id is loaded. getPhoneUuidOld simply returns null
 * in that case.
 */
package com.jalmetia.logic_common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class PhoneUuidLogic {
    private static PhoneUuidLogic instance = new PhoneUuidLogic();

    private String phoneUuid = null;
    private String phoneUuidOld = null;

    public static PhoneUuidLogic getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        // Keeps the current ANDROID_ID and, if it changed, the previously stored one
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String lastPhoneUUID = preferences.getString("jalmetia.phone_uuid", null);
        String newPhoneUuid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // On the first run nothing is stored, so only the current key is written and no old value
        // exists. When the stored id differs, it moves to the .old key. An unchanged id writes
        // nothing, so an earlier .old value survives.
        if(lastPhoneUUID == null) {
            //first time.
            preferences.edit().putString("jalmetia.phone_uuid", newPhoneUuid).apply();
        } else if(!lastPhoneUUID.equals(newPhoneUuid)) {
            preferences.edit()
                    .putString("jalmetia.phone_uuid.old", lastPhoneUUID)
                    .putString("jalmetia.phone_uuid", newPhoneUuid)
                    .apply();
        }

        // Both values are read back from preferences, so phoneUuidOld can come from a change seen
        // on an earlier launch. apply() updates the in-memory preferences at once, so these reads
        // see the values just written.
        instance.phoneUuidOld = preferences.getString("jalmetia.phone_uuid.old", null);
        instance.phoneUuid = preferences.getString("jalmetia.phone_uuid", null);
    }

    public String getPhoneUuidOld() {
        return phoneUuidOld;
    }

    public String getPhoneUuid() {
        if (phoneUuid == null) throw new RuntimeException("need to call PhoneUuidLogic.getInstance().init(context) !!");
        return phoneUuid;
    }
}
