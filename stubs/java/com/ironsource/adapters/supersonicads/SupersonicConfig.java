package com.ironsource.adapters.supersonicads;

import java.util.Map;

/**
 * Stand-in for the ironSource mediation SDK 7.x offerwall settings (not served by any public
 * registry). It only keeps what it is given.
 */
public class SupersonicConfig {
    private static final SupersonicConfig configObj = new SupersonicConfig();

    private volatile boolean clientSideCallbacks;
    private volatile Map<String, String> offerwallCustomParams;

    public static SupersonicConfig getConfigObj() {
        return configObj;
    }

    public void setClientSideCallbacks(boolean status) {
        clientSideCallbacks = status;
    }

    public void setOfferwallCustomParams(Map<String, String> params) {
        offerwallCustomParams = params;
    }
}
