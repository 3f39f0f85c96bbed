/*
 * Receives a characteristic read's device, UUID, success flag, value and error text.
 */
package com.jalmetia.ble.interfaces;

import java.util.UUID;

public interface CharacteristicReadCallback {
    void onCharacteristicReadResult(String device, UUID uuid, boolean success, byte[] value, String errorMessage);
}
