package com.jalmetia.ble.invoker;

import java.util.ArrayList;
import java.util.List;

/**
 * Live view of both queues. QueueLiveData replaces each list with a fresh copy on every update.
 */
public class QueueSnapshot {
    List<ARMRequest> regularQueue = new ArrayList<>();
    List<ARMRequest> bypassQueue = new ArrayList<>();
    ARMRequest currentInRegular = null;
    ARMRequest currentInBypass = null;

    public List<ARMRequest> getRegularQueue() {
        return regularQueue;
    }

    public List<ARMRequest> getBypassQueue() {
        return bypassQueue;
    }

    public ARMRequest getCurrentInRegular() {
        return currentInRegular;
    }

    public ARMRequest getCurrentInBypass() {
        return currentInBypass;
    }
}
