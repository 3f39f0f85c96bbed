/*
 * Lifecycle adapter that forwards ON_DESTROY from a LifecycleOwner to the wrapped
 * DialogOnDestroyWrapperObserver's releaseOnDestroy and ignores every other event.
 */
package com.jalmetia.myme.customViews;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class DialogOnDestroyWrapperObserver_LifecycleAdapter implements GeneratedAdapter {
  final DialogOnDestroyWrapperObserver receiver;

  DialogOnDestroyWrapperObserver_LifecycleAdapter(DialogOnDestroyWrapperObserver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    final boolean hasLogger = logger != null;
    // The ON_ANY pass is skipped, so only the specific ON_DESTROY event triggers the release.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      // With a logger, approveCall stops a second releaseOnDestroy call within the same dispatch.
      // Without a logger it always runs.
      if (!hasLogger || logger.approveCall("releaseOnDestroy", 1)) {
        receiver.releaseOnDestroy();
      }
    }
  }
}
