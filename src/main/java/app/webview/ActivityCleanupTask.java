package app.webview;

import android.view.View;

import app.torronor.InterceptWebView;
import app.torronor.TorroNorManager;

import com.talrinix.sdk.cwv.CustomActivity;

import java.util.Iterator;
import java.util.Map;

/**
 * Runs when CustomActivity closes: releases what it holds in WebViewManager (the container and
 * its listener entries) and takes the web views still in its layout out of it. The views stay
 * registered, so a later showWv can show them in a new activity.
 */
public class ActivityCleanupTask implements Runnable {
    public final CustomActivity activity;

    public ActivityCleanupTask(CustomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        WebViewManager registry = WebViewManager.InstanceHolder.INSTANCE;
        registry.setContainer(null);

        Iterator<Map.Entry<Integer, TorroNorManager.JsMessageListener>> iterator = registry.listeners.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() == activity) {
                iterator.remove();
            }
        }

        if (activity.container != null) {
            for (int i = activity.container.getChildCount() - 1; i >= 0; i--) {
                View child = activity.container.getChildAt(i);
                if (child instanceof InterceptWebView) {
                    activity.container.removeView(child);
                }
            }
        }
    }
}
