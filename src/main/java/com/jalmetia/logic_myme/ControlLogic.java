/*
 * Routes pushed control events from an Invoker to registered java.util observers, and exposes a
 * DefaultApi built on the same Invoker. One shared instance is set up through init, which
 * subscribes it as the invoker's event listener. The JSON in each pushed event becomes an object
 * of the model class the event names, and that object is broadcast through an internal Observable.
 * getApi returns null, and the cancel methods have no invoker, until init has succeeded.
 */
package com.jalmetia.logic_myme;

import android.content.Context;

import com.interfaces.ControlEventListener;
import com.interfaces.Invoker;
import com.interfaces.helpers.ControlResponseOrEvent;
import com.rest.api.DefaultApi;
import com.rest.api.JsonUtil;

import java.util.Observable;
import java.util.Observer;

public class ControlLogic implements ControlEventListener {
    private static boolean inited;
    private static ControlLogic instance = new ControlLogic();
    private DefaultApi api;
    private Invoker invoker;
    private EventObservable eventObservable = new EventObservable();

    public static ControlLogic getInstance() {
        return instance;
    }

    public void init(Context context, boolean isOk, Invoker invoker) {
        // This runs only on the first call that has isOk set to true. The static flag turns later
        // calls into no-ops, so any later invoker is ignored.
        if (isOk && !inited) {
            inited = true;
            this.invoker = invoker;
            this.invoker.addEventListener(this);
            api = new DefaultApi(invoker);
        }
    }

    public void registerNotifyObserver(Observer observer) {
        eventObservable.addObserver(observer);
    }

    public void unregisterNotifyObserver(Observer observer) {
        eventObservable.deleteObserver(observer);
    }

    public void onPushEvent(ControlResponseOrEvent response) {
        try {
            // The class name is looked up in the com.rest.model package, so a name X loads
            // com.rest.model.X. An unknown name throws ClassNotFoundException, which is swallowed,
            // and that event reaches no observer.
            Object obj = JsonUtil.deserializeToObject(response.getJson(), Class.forName("com.rest.model." + response.getClassName()));
            eventObservable.notifyChanged(obj);
        }catch (ClassNotFoundException e){}
    }

    public DefaultApi getApi() {
        return api;
    }

    public void cancelImageRequest(String id) {
        invoker.cancelImageRequest(id);
    }

    public void cancelDynamicMenuRequest() {
        invoker.cancelDynamicMenuRequest();
    }

    public static class EventObservable extends Observable {

        /**
         * setChanged must come first, because Observable.notifyObservers does nothing unless the
         * changed flag is set. The flag is cleared again once observers have been notified.
         */
        private void notifyChanged(Object obj) {
            setChanged();
            notifyObservers(obj);
        }
    }
}
