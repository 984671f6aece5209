package app.init.config;

import app.talrinix.ad.InitCallback;

/**
 * Wraps the caller's InitCallback as SdkSetup's listener. The callback may be null.
 */
public final class InitCallbackAdapter implements SdkSetup.InitListener {
    public final InitCallback callback;

    public InitCallbackAdapter(InitCallback callback1) {
        this.callback = callback1;
    }
}
