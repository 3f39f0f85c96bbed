/*
 * Static debug log hub: LOGD sends each message to the shared logger at debug or verbose level,
 * appends it to an in-memory string, and passes it to registered callbacks.
 */
package com.jalmetia.ble;

import com.syroza.LogKt;

import java.util.ArrayList;
import java.util.List;

public class Logger {

    private static List<LoggingCallback> callbacks = new ArrayList<>();
    private static String allLogs = "";

    public interface LoggingCallback {
        void logMessage(String message);
    }

    public static void LOGD(String message, boolean highPriority) {
        if (highPriority) {
            LogKt.getLogger().debug(message);
        } else {
            LogKt.getLogger().verbose(message);
        }
        // The accumulated text keeps the unprefixed message; only callbacks see the 🌟 added for
        // high-priority messages.
        append("\n" + message);
        if (highPriority) {
            message = "🌟" + message;
        }
        for (LoggingCallback callback : callbacks) {
            callback.logMessage(message);
        }
    }

    public static void append(String message) {
        allLogs += message;
    }
}
