/*
 * Bridges SDK init results to an AdManager: each callback records the matching AdState and
 * forwards to the app's listener when one is set. On full success it goes on to build the position
 * controller for the stored activity and attach a PositionLoadListener. It then either posts a
 * LoadRunnable to the main thread or reports why the position cannot load.
 */
package app.talrinix.ad;

import android.app.Activity;
import android.util.Log;

import app.endcard.LoadRunnable;
import app.endcard.PositionImpl;
import app.glide.transform.AdPosition;
import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.Logger;

public class InitCallbackImpl implements InitCallback {
    public final AdManager manager;
    public final int positionId;

    @Override
    public void onFailed(String message) {
        Log.d(AdManager.TAG, String.format("talrinix sdk init failed, %s", message));
        this.manager.state.set(AdManager.AdState.INIT_FAILED);
        if (this.manager.listener != null) {
            this.manager.listener.onFailed(message);
        }
    }

    @Override
    public void onConfigSuccess(int position) {
        Log.d(AdManager.TAG, "talrinix sdk configuration init success");
        this.manager.state.set(AdManager.AdState.CONF_INIT_SUCCESS);
        if (this.manager.listener != null) {
            this.manager.listener.onConfigSuccess(position);
        }
    }

    @Override
    public void onSuccess() {
        Log.d(AdManager.TAG, "talrinix sdk init success");
        this.manager.state.set(AdManager.AdState.INIT_SUCCESS);
        if (this.manager.listener != null) {
            this.manager.listener.onSuccess();
        }
        AdManager manager = this.manager;
        Activity activity = manager.activityRef.get();
        // The activity is held weakly, so it may have been collected since init. Then nothing
        // loads, and the state ends as ACTIVITY_INVALID after INIT_SUCCESS was already announced.
        if (activity == null) {
            manager.state.set(AdManager.AdState.ACTIVITY_INVALID);
            return;
        }
        // Stored on the manager so AdManager.show can reach this controller later.
        AdPositionController controller = manager.positionController = new AdPositionController(activity, this.positionId);
        PositionImpl pos = controller.position;
        // Set before any load attempt so both failure branches below can report LOAD_FAILED
        // through it.
        pos.listener = new PositionLoadListener(manager, activity);
        Logger.logDebugTag("BTPositionImp", String.format("load start, posid:%d", pos.posId));
        AdPosition position = pos.position;
        String cause;
        if (position == null) {
            String msg = String.format("position not found, positionId: %d", pos.posId);
            Logger.logDebugTag("BTPositionImp", String.format("load failed, %s", msg));
            // No position object exists here, so the error is reported without one.
            DeviceUtil.reportErrorEvent(null, msg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            cause = "position not found";
        } else {
            position.source = "bt";
            String[] result = new String[1];
            // A displayable position returns early, and the load itself runs on the main thread;
            // load success is not signalled from this method.
            if (pos.canDisplay(result)) {
                pos.bridge.sendSdkEvent(pos.position, "sdk_pos_load");
                DeviceUtil.runOnMainThread(new LoadRunnable(pos));
                return;
            }
            String msg = String.format("load failed %s, positionId: %d", result[0], pos.posId);
            Logger.logDebugTag("BTPositionImp", msg);
            DeviceUtil.reportErrorEvent(pos.position, msg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            cause = result[0];
        }
        if (pos.listener != null) {
            ((PositionLoadListener) pos.listener).onLoadFailed(pos.posId, cause);
        }
    }

    public InitCallbackImpl(AdManager manager, int positionId) {
        this.manager = manager;
        this.positionId = positionId;
    }
}
