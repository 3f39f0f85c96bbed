/*
 * Eagerly created singleton that initialises the Wi-Fi network manager and holds one WifiRx and
 * one WifiActions, each built with a reference to it. getApi and registerObserver are
 * package-private, so only classes in this package reach NWManager through it.
 */
package com.jalmetia.logic_common.wifi;

import com.interfaces.Invoker;
import com.lib_wifi.NWManager;
import com.zennotor.api.DefaultApi;

import java.util.Observer;

public class WifiLogic {
    private static WifiLogic instance = new WifiLogic();

    private final WifiRx rx = new WifiRx(this);
    private final WifiActions actions = new WifiActions(this);

    public static WifiLogic getInstance() {
        return instance;
    }

    public void init(boolean testApi, Invoker invoker) {
        NWManager.getInstance().init(testApi, invoker);
    }

    DefaultApi getApi() {
        return NWManager.getInstance().getApi();
    }

    /**
     * Forwards a java.util.Observer, not an Rx type, to NWManager's notification registration.
     */
    void registerObserver(Observer observer) {
        NWManager.getInstance().registerNotifyObserver(observer);
    }

    public WifiRx rx() {
        return rx;
    }

    public WifiActions actions() {
        return actions;
    }
}
