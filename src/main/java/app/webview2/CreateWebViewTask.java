/*
 * Creates the shared web view only if no live one exists. It builds the view on the application
 * context, so the view holds no activity, and sends intercepted clicks to WebViewManager's
 * forwarder. It registers the view with the message dispatcher under id 0 and attaches a JsBridge
 * whose messages go to BridgeCallHandler.
 */
package app.webview2;

import android.content.Context;

import app.torronor.EcMessageDispatcher;
import app.torronor.InterceptWebView;
import app.torronor.JsBridge;

import java.util.concurrent.atomic.AtomicReference;

public class CreateWebViewTask implements Runnable {
    public final WebViewManager owner;
    public final Context context;

    public CreateWebViewTask(WebViewManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        if (owner.webView != null && owner.webView.get() != null) {
            return;
        }

        InterceptWebView webView = new InterceptWebView(this.context.getApplicationContext());
        webView.setListener(owner.new PositionClickForwarder());
        webView.setType("ow");

        EcMessageDispatcher.DispatcherHolder.instance.registerWebView(0, webView);

        JsBridge jsBridge = new JsBridge();
        jsBridge.attach(0, 1, webView);
        jsBridge.listener = new WebViewManager.BridgeCallHandler();

        // The references are stored only after setup, so the early-return check above finds a web
        // view only once it is fully wired.
        owner.webView = new AtomicReference<>(webView);
        owner.jsBridge = new AtomicReference<>(jsBridge);
    }
}
