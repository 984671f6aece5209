/*
 * Holds the caller's callback, context and app key while config runs; the result tasks read it
 * back from SdkInitializer.configListener.
 */
package app.init.config;

import android.content.Context;

import app.talrinix.ad.InitCallback;

public final class InitContext implements SdkInitializer.ConfigListener {
    public final InitCallback callback;
    public final Context context;
    public final String appKey;

    public InitContext(InitCallback callback1, Context context1,
				String appKey1) {
        this.callback = callback1;
        this.context = context1;
        this.appKey = appKey1;
    }
}
