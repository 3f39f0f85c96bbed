/*
 * Callback reporting a completed subscription, or its failure with a reason.
 */
package com.jalmetia.ble.connecting;

public interface BleSubscriberListener {
    void onSubscribed();
    void  onSubscriptionFailed(String failReason);
}
