package app.init.config;

import app.talrinix.ad.InitCallback;

/**
 * Wraps the caller's InitCallback as SdkInitializer2's listener. The callback may be null.
 */
public final class InitCallbackAdapter implements SdkInitializer2.InitListener {
    public final InitCallback callback;

    public InitCallbackAdapter(InitCallback callback1) {
        this.callback = callback1;
    }
}
