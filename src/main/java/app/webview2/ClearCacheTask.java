/*
 * Clears the shared web view's in-memory cache and does nothing if no web view exists;
 * BridgeCallHandler posts it to the main thread on a clearWv message.
 */
package app.webview2;

import app.util2.Logger;

public class ClearCacheTask implements Runnable {
    public final WebViewManager manager;

    public ClearCacheTask(WebViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.webView == null || manager.webView.get() == null) {
            return;
        }

        Logger.logDebugTag("OpenWebView", "clear cache start");
        // false keeps the disk files, so only the in-memory cache is cleared.
        manager.webView.get().clearCache(false);
        Logger.logDebugTag("OpenWebView", "clear cache end");
    }
}
