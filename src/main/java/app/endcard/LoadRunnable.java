/*
 * Loads a position's content into its web view, marks it loaded, then sets the owning manager's
 * state to LOAD_SUCCESS. If that manager is already initialized, it also shows the position
 * through the controller.
 */
package app.endcard;

import android.util.Log;

import app.talrinix.ad.AdManager;
import app.talrinix.ad.PositionLoadListener;
import app.util2.Logger;

public class LoadRunnable implements Runnable {
    public final PositionImpl positionImpl;

    public LoadRunnable(PositionImpl positionImpl) {
        this.positionImpl = positionImpl;
    }

    @Override
    public void run() {
        PositionImpl.loadContent(this.positionImpl);
        positionImpl.webView.clearHistory();
        positionImpl.loaded.set(true);
        Logger.logDebugTag(PositionImpl.TAG, String.format("load success, positionId:%d", positionImpl.posId));
        if (positionImpl.listener != null) {
            int posId = positionImpl.posId;
            // The cast requires the listener to be a PositionLoadListener; any other
            // PositionListener throws ClassCastException here.
            PositionLoadListener listener = (PositionLoadListener) positionImpl.listener;
            Log.d(AdManager.TAG, String.format("position %d loaded", posId));
            listener.manager.state.set(AdManager.AdState.LOAD_SUCCESS);
            if (listener.manager.initialized.get()) {
                listener.manager.positionController.show(listener.activity);
            }
        }
    }
}
