/*
 * Closes the open web view for an activity. It stops the activity's duration timer, reports a
 * close event with the rounded seconds and sets a state flag on the activity. It then drops the JS
 * event listener and the tracked click position, and detaches the shared web view from its parent
 * without destroying it.
 */
package app.webview2;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.talrinix.sdk.owv.OpenActivity;

public class CloseWebViewTask implements Runnable {
    public final OpenActivity activity;

    public CloseWebViewTask(OpenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The duration is in milliseconds, rounded to whole seconds, so 2999 ms reports 3.
        long duration = activity.durationTimer.stop();
        WebViewManager.WebViewManagerHolder.instance.reportEvent("sdk_wv_close", Math.round(duration / 1000d));
        // Sets the bit with value 2 in the activity's flags and leaves the other bits as they are.
        activity.stateFlags |= 2;

        if (WebViewManager.WebViewManagerHolder.instance.eventListener != null
            && WebViewManager.WebViewManagerHolder.instance.eventListener.get() != null) {
            WebViewManager.WebViewManagerHolder.instance.eventListener = null;
        }

        WebViewManager.WebViewManagerHolder.instance.clickPosition.set(null);

        if (WebViewManager.WebViewManagerHolder.instance.webView != null && WebViewManager.WebViewManagerHolder.instance.webView.get() != null) {
            WebView webView = WebViewManager.WebViewManagerHolder.instance.webView.get();
            // Removing the view from its parent lets it be added to another container later, which
            // Android refuses for a view that still has a parent.
            if (webView.getParent() != null) {
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
        }
    }
}
