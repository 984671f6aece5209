/*
 * Runs on the main thread after a dialog closes: it removes the web view from its current parent
 * so a later dialog or layout can take it, then reloads the content and marks it loaded.
 */
package app.endcard;

import android.view.ViewGroup;

import app.util2.Logger;

public class ReloadRunnable implements Runnable {
    public final PositionImpl positionImpl;

    public ReloadRunnable(PositionImpl positionImpl) {
        this.positionImpl = positionImpl;
    }

    @Override
    public void run() {
        if (positionImpl.webView.getParent() != null) {
            ((ViewGroup) positionImpl.webView.getParent()).removeView(positionImpl.webView);
        }
        Logger.logDebugTag(PositionImpl.TAG, String.format("reload position, posid:%d", positionImpl.posId));
        PositionImpl.loadContent(positionImpl);
        positionImpl.webView.clearHistory();
        positionImpl.loaded.set(true);
    }
}
