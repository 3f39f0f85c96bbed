/*
 * Callback told that a GATT request completed, and whether it succeeded.
 */
package com.jalmetia.ble.interfaces;

public interface GattRequestListener {
    void onGattRequestCompleted(boolean successfully);
}
