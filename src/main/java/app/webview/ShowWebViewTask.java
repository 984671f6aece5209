package app.webview;

import android.view.ViewGroup;
import android.view.View;
import android.widget.RelativeLayout;

import app.torronor.InterceptWebView;

import com.talrinix.sdk.cwv.CustomActivity;

import org.json.JSONObject;

/**
 * Main-thread task of the page command showWv for an open CustomActivity: puts the cw WebView on
 * top of the activity's stack, just below the close mark (the container's last child), makes the
 * activity its listener and tells it "showAt".
 */
public class ShowWebViewTask implements Runnable {
    public final WebViewController controller;
    public final int wvId;
    public final RelativeLayout container;
    public final JSONObject message;

    public ShowWebViewTask(WebViewController controller, int wvId, RelativeLayout container, JSONObject message) {
        this.controller = controller;
        this.wvId = wvId;
        this.container = container;
        this.message = message;
    }

    @Override
    public void run() {
        WebViewManager registry = WebViewManager.InstanceHolder.INSTANCE;
        InterceptWebView webView = registry.getWebView(wvId);
        if (webView == null) {
            registry.onFailure(wvId, "sdk_wv_show_failed", new ShowFailedCallback(controller));
            return;
        }

        // Re-adding a view already in the stack moves it to the top, where back closes it first.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        RelativeLayout.LayoutParams wvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        wvLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setVisibility(View.VISIBLE);
        container.addView(webView, container.getChildCount() - 1, wvLayoutParams);

        // The container is the activity's own layout, so its context is the CustomActivity.
        CustomActivity activity = (CustomActivity) container.getContext();
        registry.listeners.put(wvId, activity);
        registry.reportEvent(wvId, "sdk_wv_show", null);
        activity.onMessage("showAt", message);
    }
}
