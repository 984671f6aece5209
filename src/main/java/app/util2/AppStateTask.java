/*
 * Checks once whether the app's own process is in the foreground or background and stores the
 * result in the shared AppState. When the result differs from the stored value, it reports an
 * sdk_state event. Unless the process is in the background, it also reports an sdk_lifetime event
 * with the init time and the current time. PositionUpdateTask claims the shared inProgress gate
 * and then submits this task to the thread pool.
 */
package app.util2;

import android.app.ActivityManager;
import android.content.Context;

import app.util.DeviceUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStateTask implements Runnable {
    public final AppState appState;
    public final long initTime;

    public AppStateTask(AppState appState, long initTime) {
        this.appState = appState;
        this.initTime = initTime;
    }

    @Override
    public void run() {
        try {
            // Current time in whole seconds, truncated: 12345 ms becomes 12.
            long callTime = System.currentTimeMillis() / 1000L;

            // The value stays -1 only if no running process has this package's name, and then the
            // stored state and the state event are left alone.
            int state = -1;
            Iterator<ActivityManager.RunningAppProcessInfo> processIterator = ((ActivityManager)AppContext.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningAppProcesses().iterator();

            while (processIterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo apm = processIterator.next();
                if (apm.processName.equals(AppContext.getApplication().getPackageName())) {
                    // Only IMPORTANCE_BACKGROUND counts as background; every other importance,
                    // such as foreground or visible, maps to 0.
                    if (apm.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                        state = 1;
                        Logger.logDebugTag("BackGround", apm.processName);
                    } else {
                        state = 0;
                        Logger.logDebugTag("FrontGround", apm.processName);
                    }
                    // The first process matching the package name decides the state, and later
                    // entries are not examined.
                    break;
                }
            }

            // Only changes are reported: with -1 stored and state 0, an event is sent, but a later
            // run that still finds 0 sends nothing.
            if (state != -1 && state != appState.appState.get()) {
                appState.appState.set(state);

                JSONObject stateEvent = null;
                try {
                    stateEvent = new JSONObject();
                    stateEvent.put("event", "sdk_state");
                    stateEvent.put("tid", "sdk");
                    JSONObject remarks = new JSONObject();
                    // The state goes out as text, "1" or "0".
                    remarks.put("remarks", String.format("%d", state));
                    stateEvent.put("data", remarks);
                } catch (JSONException e) {
                    Logger.logErrorException("buildAppSateEvent exception", e);
                    stateEvent = null;
                }

                if (stateEvent != null) {
                    DeviceUtil.reportEvent(null, stateEvent);
                }
            }

            // The lifetime event also goes out when state is -1, because only a confirmed
            // background state suppresses it.
            if (state != 1) {
                Logger.logDebugTag("LifeCycleTrack", String.format("init time: %d, current time: %d", this.initTime, callTime));
                // For example, init 100 and call 160 give the remarks "100,160".
                String timeString = this.initTime + "," + callTime;
                JSONObject timeEvent = null;
                try {
                    timeEvent = new JSONObject();
                    timeEvent.put("event", "sdk_lifetime");
                    timeEvent.put("tid", "sdk");
                    JSONObject remarks = new JSONObject();
                    remarks.put("remarks", timeString);
                    timeEvent.put("data", remarks);
                } catch (Exception e) {
                    Logger.logErrorException("buildAppLifetimeEvent exception", e);
                    timeEvent = null;
                }

                if (timeEvent != null) {
                    DeviceUtil.reportEvent(null, timeEvent);
                }
            }
        } finally {
            // PositionUpdateTask starts no further check until this gate is cleared, even when the
            // check above failed.
            appState.inProgress.set(false);
        }
    }
}
