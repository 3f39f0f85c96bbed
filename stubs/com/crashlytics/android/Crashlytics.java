package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics 2.x (Fabric is not served here; no crash reports leave the phone): the
 * keys, log lines and non-fatal exceptions the app reports go to the Android log under the tag
 * "Crashlytics", each report with the keys set so far.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new LinkedHashMap<>();

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        String state;
        synchronized (keys) {
            state = keys.toString();
        }
        Log.w(TAG, "non-fatal " + state, throwable);
    }
}
