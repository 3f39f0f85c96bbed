package com.lib_pnr;

import com.interfaces.Invoker;
import com.rest_pnr.api.DefaultApi;

/**
 * Process-wide singleton that holds the person-recognition (PNR) api.
 */
public class NWManager {
    private static NWManager instance = new NWManager();
    private DefaultApi api;

    public static NWManager getInstance() {
        return instance;
    }

    /**
     * Until a call with isOk true, getApi returns null.
     */
    public void init(boolean isOk, Invoker invoker) {
        if (isOk) {
            api = new DefaultApi(invoker);
        }
    }

    public DefaultApi getApi() {
        return api;
    }
}
