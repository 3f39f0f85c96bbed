/*
 * Static helpers that replace the fragment in a container and that format or test millisecond
 * timestamps.
 */
package com.jalmetia.myme;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.syroza.LogKt;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {

    /**
     * Skipped with a warning once the activity is DESTROYED, because its fragment manager can no
     * longer carry out the transaction. With addToBackStack set, the entry is unnamed, and Back
     * undoes the replace.
     */
    public static void fragmentTransaction(FragmentActivity activity, Fragment fragment, int layout, boolean addToBackStack) {
        if (activity.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            LogKt.getLogger().warning("can't make a fragment transaction when activity not available");
            return;
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.replace(layout, fragment);
        // commit only schedules the transaction to run later. It still throws if the activity has
        // already saved its state.
        transaction.commit();
    }

    /**
     * Formats epoch milliseconds with the default locale and time zone, using a new formatter on
     * each call. A malformed pattern throws IllegalArgumentException.
     */
    public static String timeToString(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(time);
    }

    /**
     * Compares era, year and day of year in the default time zone. So 23:59 today and 00:01
     * tomorrow give false, even though they are two minutes apart. A null value throws when it is
     * unboxed.
     */
    public static Boolean timeIsToday(Long value) {
        Calendar c_now = Calendar.getInstance();
        c_now.setTimeInMillis(System.currentTimeMillis());
        Calendar c_value = Calendar.getInstance();
        c_value.setTimeInMillis(value);
        return c_now.get(Calendar.ERA) == c_value.get(Calendar.ERA) &&
                c_now.get(Calendar.YEAR) == c_value.get(Calendar.YEAR) &&
                c_now.get(Calendar.DAY_OF_YEAR) == c_value.get(Calendar.DAY_OF_YEAR);
    }
}
