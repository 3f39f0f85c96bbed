/*
 * Lifecycle adapter that forwards ON_DESTROY from a LifecycleOwner to the wrapped
 * CallbackWrapperObserver's releaseCallback and ignores every other event.
 */
package com.jalmetia.logic_myme.image.loader;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ImageLoaderLogic_CallbackWrapperObserver_LifecycleAdapter implements GeneratedAdapter {
  final ImageLoaderLogic.CallbackWrapperObserver receiver;

  ImageLoaderLogic_CallbackWrapperObserver_LifecycleAdapter(ImageLoaderLogic.CallbackWrapperObserver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    final boolean hasLogger = logger != null;
    // The ON_ANY dispatch pass is skipped, so only the pass for the specific event can reach the
    // ON_DESTROY check.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      // When a logger is present, approveCall lets releaseCallback run only once per event
      // dispatch, even if several adapters target the same receiver. Without a logger it always
      // runs.
      if (!hasLogger || logger.approveCall("releaseCallback", 1)) {
        receiver.releaseCallback();
      }
    }
  }
}
