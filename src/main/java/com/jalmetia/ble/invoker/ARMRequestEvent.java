/*
 * Pairs an ARMRequest with what happened to it (added, canceled, issued, timed out, done, or done
 * with an error) and a queue-type label; only code in this package can construct one.
 */
package com.jalmetia.ble.invoker;

public class ARMRequestEvent {
    ARMRequestEvent(ARMRequest request, EventType eventType, String queueType) {
        this.request = request;
        this.eventType = eventType;
        this.queueType = queueType;
    }

    public enum EventType {
        ADDED,
        CANCELED,
        ISSUED,
        TIMEOUT,
        DONE,
        DONE_ERROR
    }

    ARMRequest request;
    EventType eventType;
    String queueType;

    public ARMRequest getRequest() {
        return request;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getQueueType() {
        return queueType;
    }
}
