package org.melrador.downloader;

import android.app.Application;

import app.cache.disk.ConfigHolder;
import app.common.DeviceInfo;
import app.endcard.EndCardManager;
import app.util2.AppContext;

/**
 * The application: at start it sets the context holders, opens the SDK's store, with the end
 * cards' manager as the observer of its load, and starts collecting the device's info and id.
 */
public class PsApp extends Application {
    public static PsApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        AppContext.application = this;
        ConfigHolder.ConfigManagerHolder.instance.addObserver(EndCardManager.InstanceHolder.instance);
        DeviceInfo.getInstance().collectDeviceInfo();
    }
}
