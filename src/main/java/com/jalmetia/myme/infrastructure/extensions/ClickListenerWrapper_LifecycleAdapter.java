/*
 * Forwards lifecycle events to a ClickListenerWrapper: on ON_RESUME it calls the receiver's
 * resetOneTimeClickListener, and other events do nothing.
 */
package com.jalmetia.myme.infrastructure.extensions;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ClickListenerWrapper_LifecycleAdapter implements GeneratedAdapter {

    final ClickListenerWrapper mReceiver;

    ClickListenerWrapper_LifecycleAdapter(ClickListenerWrapper receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Calls with onAny set are ignored, because only the specific ON_RESUME event triggers the
        // reset.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // If a logger is present, it decides whether the call runs; without one the call
            // always runs.
            if (!hasLogger || logger.approveCall("resetOneTimeClickListener", 1)) {
                mReceiver.resetOneTimeClickListener();
            }
            return;
        }
    }
}
