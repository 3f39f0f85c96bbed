package com.lib_pnr;

import com.syroza.LogKt;

/**
 * Process-wide singleton of the person-recognition (PNR) side of the app.
 */
public class PNRManager {
    private static PNRManager instance = new PNRManager();

    public static PNRManager getInstance() {
        return instance;
    }

    public void init() {
        LogKt.getLogger().verbose("did init pnr manager");
    }
}
