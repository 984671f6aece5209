package app.webview;

import android.view.View;

import app.torronor.InterceptWebView;
import app.torronor.TorroNorManager;

import org.json.JSONObject;

/**
 * Main-thread task of the page command hideWv: hides the cw WebView and tells its activity, which
 * hides its window once no web view is left visible.
 */
public class HideWebViewTask implements Runnable {
    public final WebViewController controller;
    public final InterceptWebView webView;
    public final int wvId;
    public final JSONObject message;

    public HideWebViewTask(WebViewController controller, InterceptWebView webView, int wvId, JSONObject message) {
        this.controller = controller;
        this.webView = webView;
        this.wvId = wvId;
        this.message = message;
    }

    @Override
    public void run() {
        webView.setVisibility(View.GONE);
        // A view that was loaded but never shown has no activity to tell.
        TorroNorManager.JsMessageListener listener = WebViewManager.InstanceHolder.INSTANCE.listeners.get(wvId);
        if (listener != null) {
            listener.onMessage("hideWv", message);
        }
    }
}
