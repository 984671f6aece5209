/*
 * Hands the app key to the shared thread pool, which runs SdkInitializer.RequestConfigRunnable off
 * the calling thread.
 */
package app.init.config;

import app.util2.ThreadPoolHolder;

public final class ConfigRequestTask implements Runnable {

    public final String appKey;
    public ConfigRequestTask(String appKey) {
        this.appKey = appKey;
    }
    @Override
    public void run() {
        executeFetchTask(appKey);
    }

    private void executeFetchTask(final String appKey) {
        ThreadPoolHolder.executor.execute(
                new SdkInitializer.RequestConfigRunnable(appKey, null)
        );
    }
}
