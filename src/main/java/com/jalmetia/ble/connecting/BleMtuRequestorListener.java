/*
 * Callback pair reporting a changed GATT MTU with its size, or no change.
 */
package com.jalmetia.ble.connecting;

import android.bluetooth.BluetoothGatt;

public interface BleMtuRequestorListener {
    void onMtuSuccessfullyChanged(BluetoothGatt gatt, int BleMTUSize);
    void onMtuNotChanged();
}
