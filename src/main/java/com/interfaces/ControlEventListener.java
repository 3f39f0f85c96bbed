package com.interfaces;

import com.interfaces.helpers.ControlResponseOrEvent;

/**
 * Receives the events that the device pushes without a request.
 */
public interface ControlEventListener {
    void onPushEvent(ControlResponseOrEvent event);
}
