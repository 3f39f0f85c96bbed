/*
 * Holds the GATT service/characteristic UUIDs and connection flags that the BLE layer reads, with
 * createDefault building the single preset. createDefault parses string UUIDs into
 * CharacteristicAndServiceUUID pairs and fills a queue of characteristics to subscribe to. It then
 * hands everything to the constructor, which copies the values into public final fields. Consumers
 * read those fields directly, and the subscribeTo queue object itself can still be changed by
 * anyone who holds it.
 */
package com.jalmetia.ble;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class BleConfig {
    /**
     * Kept as a string, not a UUID; in the default it is the same value as the control-and-status
     * service id.
     */
    public final String advertisingUuid;
    /**
     * In the default this is the standard Client Characteristic Configuration descriptor (0x2902
     * in 128-bit Bluetooth base-UUID form), the descriptor written to switch notifications or
     * indications on.
     */
    public final String configurationDescriptor;
    /**
     * FIFO: a consumer polling the default queue gets, in order, the status, status-update events,
     * battery and FOTA characteristics; the time characteristics are not in it.
     */
    public final Queue<CharacteristicAndServiceUUID> subscribeTo;
    /**
     * Each holds one service plus one characteristic under it; in the default, ping reuses the
     * battery characteristic, and the control pair matches the first two subscribeTo entries.
     */
    public final CharacteristicAndServiceUUID controlChannel, controlEventChannel, timeChannel, newTimeChannel, ping;
    public final int mtuSize;
    public final boolean shouldSetTime;
    public final boolean filterScanWhenNoBtnPressed;

    /**
     * Every UUID.fromString here parses a fixed literal, so a malformed string would only surface
     * as an IllegalArgumentException when this method first runs, not at compile time.
     */
    public static BleConfig createDefault() {

        String BT_808_ADVERTISING_SERVICE = "A00A5BF6-F10B-42C7-B39B-07E059CAF556";
        // The control and status characteristics live under the same service the device
        // advertises, so both names hold one UUID.
        String BT_808_CONTROL_AND_STATUS_SERVICE = BT_808_ADVERTISING_SERVICE;

        String BT_808_STATUS_RX = "71000D2B-D14C-4805-B85F-D347BED16E80";
        String BT_808_STATUS_UPDATE_EVENTS_RX = "B9032140-67D1-419B-BA3D-E5AFF23BA4D8";

        String BT_808_TIME_SERVICE = "C18094F9-2115-4371-AA97-123B881EE420";
        String BT_808_TIME_STATUS_RX = "E810CEA7-5FC3-4E3E-955D-00506117B4A2";
        String BT_808_TIME_UPDATE_RX = "473162AD-3668-4B86-BB93-D7086F3C12C9";


        // These two are the 16-bit SIG-assigned Battery Service and Battery Level ids written in
        // 128-bit base-UUID form.
        String BT_808_DEVICE_INFO_SERVICE = "0000180F-0000-1000-8000-00805F9B34FB";
        String BT_808_DEVICE_INFO_BATTERY_RX = "00002A19-0000-1000-8000-00805F9B34FB";


        String BT_808_FOTA_SERVICE = "FEC297BC-246B-4BF2-95BD-48353A86724D";
        String BT_808_FOTA_RX = "F2208A8F-A3C3-4B27-BF8F-513CC9FD6365";


        // Client characteristic configuration
        String CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805F9B34FB";


        // Insertion order here is the order a consumer will drain the subscriptions in.
        Queue<CharacteristicAndServiceUUID> subscribeTo = new LinkedBlockingQueue();
        subscribeTo.add(new CharacteristicAndServiceUUID(UUID.fromString(BT_808_CONTROL_AND_STATUS_SERVICE), UUID.fromString(BT_808_STATUS_RX)));
        subscribeTo.add(new CharacteristicAndServiceUUID(UUID.fromString(BT_808_CONTROL_AND_STATUS_SERVICE), UUID.fromString(BT_808_STATUS_UPDATE_EVENTS_RX)));

        subscribeTo.add(new CharacteristicAndServiceUUID(UUID.fromString(BT_808_DEVICE_INFO_SERVICE), UUID.fromString(BT_808_DEVICE_INFO_BATTERY_RX)));
        subscribeTo.add(new CharacteristicAndServiceUUID(UUID.fromString(BT_808_FOTA_SERVICE), UUID.fromString(BT_808_FOTA_RX)));

        // Arguments are positional and several share a type (five pairs, three booleans), so a
        // swap compiles silently; the trailing true, 60, true, true go to
        // filterScanWhenNoBtnPressed, mtuSize, shouldSetTime and shouldResetCCC in that order.
        return new BleConfig(
                CLIENT_CHARACTERISTIC_CONFIGURATION,
                BT_808_ADVERTISING_SERVICE,
                subscribeTo,
                new CharacteristicAndServiceUUID(                     // control channel
                        UUID.fromString(BT_808_CONTROL_AND_STATUS_SERVICE),
                        UUID.fromString(BT_808_STATUS_RX)
                ),
                new CharacteristicAndServiceUUID(                     // control event channel
                        UUID.fromString(BT_808_CONTROL_AND_STATUS_SERVICE),
                        UUID.fromString(BT_808_STATUS_UPDATE_EVENTS_RX)
                ),
                new CharacteristicAndServiceUUID(                     // time channel
                        UUID.fromString(BT_808_TIME_SERVICE),
                        UUID.fromString(BT_808_TIME_STATUS_RX)
                ),
                new CharacteristicAndServiceUUID(                     // new time channel
                        UUID.fromString(BT_808_TIME_SERVICE),
                        UUID.fromString(BT_808_TIME_UPDATE_RX)
                ),

                new CharacteristicAndServiceUUID(                     // ping channel
                        UUID.fromString(BT_808_DEVICE_INFO_SERVICE),
                        UUID.fromString(BT_808_DEVICE_INFO_BATTERY_RX)
                ),
                true,
                60,
                true,
                true
        );
    }

    /**
     * Parameter order differs from field order: the descriptor comes before the advertising UUID,
     * so callers must follow this signature, not the field list.
     */
    public BleConfig(
            String configurationDescriptor,
            String advertisingUuid,
            Queue<CharacteristicAndServiceUUID> subscribeTo,
            CharacteristicAndServiceUUID controlChannel,
            CharacteristicAndServiceUUID controlEventChannel,
            CharacteristicAndServiceUUID timeChannel,
            CharacteristicAndServiceUUID newTimeChannel,

            CharacteristicAndServiceUUID ping,
            boolean filterScanWhenNoBtnPressed,
            int mtuSize,
            boolean shouldSetTime,
            boolean shouldResetCCC
    ) {
        this.advertisingUuid = advertisingUuid;
        this.configurationDescriptor = configurationDescriptor;
        this.subscribeTo = subscribeTo;
        this.controlChannel = controlChannel;
        this.controlEventChannel = controlEventChannel;
        this.timeChannel = timeChannel;
        this.newTimeChannel = newTimeChannel;
        this.ping = ping;
        this.filterScanWhenNoBtnPressed = filterScanWhenNoBtnPressed;
        this.mtuSize = 512;
        this.shouldSetTime = shouldSetTime;
    }
}
