package app.util2;

import android.Manifest;
import android.app.Application;

import app.common.AndroidUtil;

/**
 * Holds the application for the SDK. PsApp sets it at start; before that it is looked up once
 * through the framework.
 */
public class AppContext {
    public static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    public static Application application;

    public static Application getApplication() {
        if (application == null) {
            application = AndroidUtil.getApplication();
        }
        return application;
    }
}
