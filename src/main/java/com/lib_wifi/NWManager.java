package com.lib_wifi;

import com.interfaces.ControlEventListener;
import com.interfaces.Invoker;
import com.interfaces.helpers.ControlResponseOrEvent;
import com.zennotor.api.DefaultApi;
import com.zennotor.api.JsonUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide singleton for the device's WiFi API. It holds the api, and turns the WiFi events
 * the device pushes (scan results, state changes) into model objects for the registered observers.
 */
public class NWManager implements ControlEventListener {
    private static boolean inited;
    private static NWManager instance = new NWManager();
    private DefaultApi api;
    private EventObservable eventObservable = new EventObservable();

    public static NWManager getInstance() {
        return instance;
    }

    public void init(boolean isOk, Invoker invoker) {
        // Only the first call with isOk true takes effect, so the listener is added once.
        if (isOk && !inited) {
            inited = true;
            invoker.addEventListener(this);
            api = new DefaultApi(invoker);
        }
    }

    public void registerNotifyObserver(Observer observer) {
        eventObservable.addObserver(observer);
    }

    public void onPushEvent(ControlResponseOrEvent response) {
        try {
            // Events of other APIs name classes that are not under com.zennotor.model; they are
            // left to their own listeners.
            Object obj = JsonUtil.deserializeToObject(response.getJson(), Class.forName("com.zennotor.model." + response.getClassName()));
            eventObservable.notifyChanged(obj);
        } catch (ClassNotFoundException e) {}
    }

    public DefaultApi getApi() {
        return api;
    }

    public static class EventObservable extends Observable {

        private void notifyChanged(Object obj) {
            setChanged();
            notifyObservers(obj);
        }
    }
}
