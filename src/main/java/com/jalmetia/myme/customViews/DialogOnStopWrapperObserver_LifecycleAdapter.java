/*
 * Lifecycle adapter that forwards ON_STOP from a LifecycleOwner to the wrapped
 * DialogOnStopWrapperObserver's releaseOnStop and ignores every other event.
 */
package com.jalmetia.myme.customViews;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class DialogOnStopWrapperObserver_LifecycleAdapter implements GeneratedAdapter {
  final DialogOnStopWrapperObserver receiver;

  DialogOnStopWrapperObserver_LifecycleAdapter(DialogOnStopWrapperObserver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    final boolean hasLogger = logger != null;
    // The ON_ANY pass is skipped, so only the specific ON_STOP event triggers the release.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      // With a logger, approveCall stops a second releaseOnStop call within the same dispatch.
      // Without a logger it always runs.
      if (!hasLogger || logger.approveCall("releaseOnStop", 1)) {
        receiver.releaseOnStop();
      }
    }
  }
}
