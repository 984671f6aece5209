/*
 * Embeds a position's web view in an activity's content with the given layout parameters and
 * registers PositionImpl for attach events. When the view is attached, the attached flag is set
 * and the listener is told the position was shown. Content is loaded only when not already loaded,
 * and an impression is reported on every run.
 */
package app.endcard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.util2.Logger;

public class ShowIconRunnable implements Runnable {
    public final PositionImpl positionImpl;
    public final Activity activity;
    public final FrameLayout.LayoutParams layoutParams;

    public ShowIconRunnable(PositionImpl positionImpl, Activity activity, FrameLayout.LayoutParams layoutParams) {
        this.positionImpl = positionImpl;
        this.activity = activity;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        // Detaching first lets addContentView succeed. Dropping the listener, attached or not,
        // keeps it from being registered twice.
        if (positionImpl.webView.getParent() != null) {
            ((ViewGroup) positionImpl.webView.getParent()).removeView(positionImpl.webView);
        }
        positionImpl.webView.removeOnAttachStateChangeListener(positionImpl);
        // Made visible again because HideRunnable may have set it to GONE.
        positionImpl.webView.setVisibility(View.VISIBLE);
        positionImpl.webView.addOnAttachStateChangeListener(positionImpl);
        activity.addContentView(positionImpl.webView, layoutParams);
        // The flag is set before loading here, whereas the other runnables set it after
        // loadContent.
        if (!positionImpl.loaded.get()) {
            positionImpl.loaded.set(true);
            PositionImpl.loadContent(positionImpl);
            positionImpl.webView.clearHistory();
        }
        Logger.logDebugTag(PositionImpl.TAG, String.format("showIcon event %s posid: %d ecid: %d", "pos_impr", positionImpl.position.adPositionId, positionImpl.position.ecId));
        positionImpl.bridge.reportShowEvent(positionImpl.position, "pos_impr");
    }
}
