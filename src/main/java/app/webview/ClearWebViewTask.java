package app.webview;

import app.torronor.InterceptWebView;

/**
 * Main-thread task of the page command clearWv: clears the cw WebView's memory cache, as the
 * shared open WebView's clearWv does, and its history.
 */
public class ClearWebViewTask implements Runnable {
    public final WebViewController controller;
    public final InterceptWebView webView;

    public ClearWebViewTask(WebViewController controller, InterceptWebView webView) {
        this.controller = controller;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.clearCache(false);
        webView.clearHistory();
    }
}
