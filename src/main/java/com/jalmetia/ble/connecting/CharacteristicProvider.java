/*
 * Single lookup returning a GATT characteristic for a given characteristic UUID.
 */
package com.jalmetia.ble.connecting;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public interface CharacteristicProvider {
    BluetoothGattCharacteristic getCharacteristicsIfExist (UUID characteristicUUID);
}
