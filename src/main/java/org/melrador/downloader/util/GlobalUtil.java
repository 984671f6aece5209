package org.melrador.downloader.util;

import android.app.Application;

import app.util2.AppContext;

/**
 * The app's process-wide holder; the application comes from the context holder that PsApp sets.
 */
public enum GlobalUtil {
    INSTANCE;

    public Application getApplicationContext() {
        return AppContext.getApplication();
    }
}
