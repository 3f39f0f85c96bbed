/*
 * Receives a characteristic write's device, UUID, success flag and error text.
 */
package com.jalmetia.ble.interfaces;

import java.util.UUID;

public interface CharacteristicWriteCallback {
    void onCharacteristicWriteResult(String device, UUID uuid, boolean success, String errorMessage);
}
