package app.webview;

import android.content.Context;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * Main-thread task of the page command showWv with a url: loads the cw WebView as loadWv does,
 * then shows it in the open CustomActivity, or starts one when none is open.
 */
public class ShowUrlTask implements Runnable {
    public final WebViewController controller;
    public final Context context;
    public final int wvId;
    public final int pid;
    public final String url;
    public final JSONObject message;

    public ShowUrlTask(WebViewController controller, Context context, int wvId, int pid, String url, JSONObject message) {
        this.controller = controller;
        this.context = context;
        this.wvId = wvId;
        this.pid = pid;
        this.url = url;
        this.message = message;
    }

    @Override
    public void run() {
        WebViewManager registry = WebViewManager.InstanceHolder.INSTANCE;
        new LoadWebViewTask(registry, wvId, context, pid, url, controller).run();

        RelativeLayout container = registry.getContainer();
        if (container == null) {
            controller.onContainerMissing(wvId);
        } else {
            new ShowWebViewTask(controller, wvId, container, message).run();
        }
    }
}
