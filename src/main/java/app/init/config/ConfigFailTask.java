/*
 * Runs on the main thread to close a failed config request: it logs the time since
 * SdkInitializer.startTime, clears the success and running flags, reports a config_failed event,
 * and passes the reason to any waiting InitCallback.
 */
package app.init.config;

import app.util.DeviceUtil;
import app.util2.Logger;

import app.talrinix.ad.InitCallback;

public final class ConfigFailTask implements Runnable {
    public final String reason;
    public ConfigFailTask (String errorMessage) {
        this.reason = errorMessage;
    }

    @Override
    public void run() {
        Logger.logDebugTag(SdkInitializer.TAG, String.format("sdk config error: %s, cost: %d", reason,
                System.currentTimeMillis() - SdkInitializer.startTime));
        SdkInitializer.configSuccess.set(false);
        SdkInitializer.configRunning.set(false);

        DeviceUtil.reportEvent(null, SdkInitializer.buildEvent("config_failed", reason));
        if (SdkInitializer.configListener == null) {
            return;
        }

        InitCallback callback = ((InitContext) SdkInitializer.configListener).callback;
        if (callback != null) {
            callback.onFailed(reason);
        }
        // Clearing the listener means a later result task finds it null and stops after its
        // report.
        SdkInitializer.configListener = null;
    }
}
