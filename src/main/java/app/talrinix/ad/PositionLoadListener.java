/*
 * Turns load and show results for a position into AdManager state changes, logging each one under
 * the manager's tag. Each call overwrites the shared atomic state, so the latest result wins.
 */
package app.talrinix.ad;

import android.app.Activity;
import android.util.Log;

public class PositionLoadListener implements PositionListener {
    public final AdManager manager;
    public final Activity activity;

    public void onLoadFailed(int position, String cause) {
        Log.d(AdManager.TAG, String.format("position %d load failed, %s", position, cause));
        this.manager.state.set(AdManager.AdState.LOAD_FAILED);
    }

    public void onShowed(int position) {
        Log.d(AdManager.TAG, String.format("position %d showed", position));
        this.manager.state.set(AdManager.AdState.SHOW_SUCCESS);
    }

    public PositionLoadListener(AdManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }
}
