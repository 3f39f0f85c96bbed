/*
 * Pairs a GATT service UUID with one characteristic UUID; there are no setters, so a pair stays as
 * constructed.
 */
package com.jalmetia.ble;

import java.util.UUID;

public class CharacteristicAndServiceUUID {
    private UUID characteristicUUID, serviceUUID;

    /**
     * Service comes first here, though the field declaration lists the characteristic first.
     */
    public CharacteristicAndServiceUUID(UUID serviceUUID, UUID characteristicUUID) {
        this.characteristicUUID = characteristicUUID;
        this.serviceUUID = serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }
}
