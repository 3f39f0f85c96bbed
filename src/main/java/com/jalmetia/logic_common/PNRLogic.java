/*
 * Eagerly created singleton that initialises the PNR network and manager layers. It exposes their
 * API client and a JalmetiaIntent describing itself. getApi and the intent's getVersion read the
 * API from NWManager on every call rather than caching it.
 */
package com.jalmetia.logic_common;

import com.interfaces.Invoker;
import com.interfaces.JalmetiaIntent;
import com.interfaces.helpers.BaseLogic;
import com.lib_pnr.NWManager;
import com.lib_pnr.PNRManager;
import com.rest_pnr.api.DefaultApi;

public class PNRLogic extends BaseLogic {
    private static PNRLogic instance = new PNRLogic();

    private JalmetiaIntent intent = new JalmetiaIntent() {
        @Override
        public String getVersion() {
            // Reports the version of whatever client NWManager holds at call time.
            return getApi().getApiVersion();
        }

        @Override
        public String getName() {
            return "PNR";
        }


    };

    public static PNRLogic getInstance() {
        return instance;
    }

    public void init(boolean testApi, Invoker invoker) {
        // NWManager is initialised with the test flag and invoker before PNRManager.
        NWManager.getInstance().init(testApi, invoker);
        PNRManager.getInstance().init();
    }
    public DefaultApi getApi() {
        return NWManager.getInstance().getApi();
    }
    @Override
    public JalmetiaIntent getIntent() {
        return intent;
    }
}
