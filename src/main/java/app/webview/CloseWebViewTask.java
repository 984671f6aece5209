package app.webview;

import app.torronor.InterceptWebView;
import app.torronor.TorroNorManager;

import org.json.JSONObject;

/**
 * Main-thread task of the page command closeWv: reports sdk_wv_close, destroys the cw WebView and
 * tells its activity, which finishes once only the close mark is left.
 */
public class CloseWebViewTask implements Runnable {
    public final WebViewController controller;
    public final InterceptWebView webView;
    public final int wvId;
    public final JSONObject message;

    public CloseWebViewTask(WebViewController controller, InterceptWebView webView, int wvId, JSONObject message) {
        this.controller = controller;
        this.webView = webView;
        this.wvId = wvId;
        this.message = message;
    }

    @Override
    public void run() {
        WebViewManager registry = WebViewManager.InstanceHolder.INSTANCE;
        // The listener is taken, and the event reported, before destroyWebView drops them and the
        // bridge that gives the position. destroyWebView also detaches the view.
        TorroNorManager.JsMessageListener listener = registry.listeners.get(wvId);
        registry.reportEvent(wvId, "sdk_wv_close", null);
        registry.destroyWebView(wvId);
        if (listener != null) {
            listener.onMessage("closeWv", message);
        }
    }
}
