package org.melrador.downloader.util;

import android.app.Application;
import android.content.BroadcastReceiver;

import app.util2.AppContext;

import org.melrador.downloader.internal.MelradorService;

/**
 * The app's process-wide holder; the application comes from the context holder that PsApp sets.
 * It also keeps the install receiver while it is registered and the running download service.
 */
public enum GlobalUtil {
    INSTANCE;

    public BroadcastReceiver mBroadcastReceiver;
    public MelradorService mService;

    public Application getApplicationContext() {
        return AppContext.getApplication();
    }
}
