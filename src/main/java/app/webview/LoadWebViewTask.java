package app.webview;

import android.content.Context;

import app.torronor.InterceptWebView;

/**
 * Main-thread task of the page command loadWv: loads url into the cw WebView wvId, creating the
 * view (with its bridge for position pid) when none exists yet.
 */
public class LoadWebViewTask implements Runnable {
    public final WebViewManager registry;
    public final int wvId;
    public final Context context;
    public final int pid;
    public final String url;
    public final WebViewController controller;

    public LoadWebViewTask(WebViewManager registry, int wvId, Context context, int pid, String url, WebViewController controller) {
        this.registry = registry;
        this.wvId = wvId;
        this.context = context;
        this.pid = pid;
        this.url = url;
        this.controller = controller;
    }

    @Override
    public void run() {
        InterceptWebView webView = registry.getWebView(wvId);
        if (webView == null) {
            webView = registry.createWebView(context, wvId, pid);
        }
        webView.loadUrl(url);
        registry.reportEvent(wvId, "sdk_wv_load", null);
    }
}
