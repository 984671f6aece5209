/*
 * Wraps one PositionImpl, built from a context and a position id, and shows it on demand. show
 * first asks the position whether it can display. If not, it marks the owning AdManager
 * SHOW_FAILED through the position's listener and reports an impression-failure event. Otherwise
 * it emits a show event and posts a view-building runnable to the main thread.
 */
package app.talrinix.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import app.endcard.ErrorResult;
import app.endcard.PositionImpl;
import app.endcard.ShowDialogRunnable;
import app.endcard.ShowIconRunnable;
import app.util.DeviceUtil;
import app.util2.Logger;

import org.json.JSONObject;

public class AdPositionController {
    public PositionImpl position;

    public AdPositionController(Context context, int positionId) {
        this.position = new PositionImpl(context, positionId);
    }

    public void show(Activity activity) {
        PositionImpl pos = position;
        Logger.logDebugTag("BTPositionImp", String.format("show position start, posid:%d", pos.posId));
        // One-slot array that canDisplay fills with the refusal reason, which then goes into the
        // log message and the reported error.
        String[] result = new String[1];
        if (!pos.canDisplay(result)) {
            String msg = String.format(
                    "show position %d failed, cause: %s",
                    pos.posId,
                    result[0]
            );
            Logger.logDebugTag("BTPositionImp", msg);
            // InitCallbackImpl sets this listener to a PositionLoadListener, which carries the
            // AdManager whose state is updated here.
            if (pos.listener != null) {
                PositionLoadListener loadListener = (PositionLoadListener) pos.listener;
                Log.d(AdManager.TAG, String.format("position %d show failed, %s", pos.posId, msg));
                loadListener.manager.state.set(AdManager.AdState.SHOW_FAILED);
            }
            JSONObject err = DeviceUtil.buildEvent(
                    "pos_impr_failed",
                    new ErrorResult(pos, msg));
            // buildEvent may return null, and then nothing is reported.
            if (err != null) {
                DeviceUtil.reportEvent(pos.position, err);
            }
            return;
        }
        pos.bridge.sendSdkEvent(pos.position, "sdk_pos_show");
        // Type 0 shows as an icon view filling the activity (-1 is MATCH_PARENT for both sides).
        // Any other type shows as a dialog.
        if (pos.position.adType == 0) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            DeviceUtil.runOnMainThread(new ShowIconRunnable(position, activity, lp));
        } else {
            DeviceUtil.runOnMainThread(new ShowDialogRunnable(position, activity));
        }
    }
}
