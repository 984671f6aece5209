/*
 * Timer task that, on each run, starts one background app-state check if none is in flight. Unless
 * the last known state is background, it then decides whether a position refresh is due. A refresh
 * is due when the cache manager's enabled flag is set, which this run consumes, or after pageCount
 * runs counted in lastLoadTime. When a refresh is due, it marks the manager as downloading, builds
 * the cachedItems map from config on first use, and hands the manager to a PositionRefresher on
 * the thread pool.
 */
package app.util2;

import app.cache.disk.ConfigHolder;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigResponse;
import app.position.PositionCacheManager;
import app.position.PositionRefresher;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PositionUpdateTask extends TimerTask {
    public final PositionTiming timing;

    public PositionUpdateTask(PositionTiming timing) {
        this.timing = timing;
    }

    @Override
    public void run() {
        AppState appState = AppState.AppStateHolder.instance;
        long initTime = PositionTiming.initTime;
        // detect foreground/background state in the background, one check at a time
        if (!appState.inProgress.getAndSet(true)) {
            AppStateTask stateTask = new AppStateTask(appState, initTime);
            ThreadPoolHolder.executor.execute(stateTask);
        }
        // This reads the state left by an earlier check, because the check just submitted may not
        // have finished; a change therefore takes effect on a later run. State -1, unknown, counts
        // as foreground.
        boolean isBackground = appState.appState.get() == 1;
        if (!isBackground) {
            PositionCacheManager cacheManager = PositionCacheManager.InstanceHolder.INSTANCE;
            // While a refresh is in flight the run returns here, and the tick count does not
            // advance.
            if (cacheManager.downloading.get()) {
                Logger.logDebugTag(PositionCacheManager.TAG, "lazy position is updating");
                return;
            }
            // update right away when forced, otherwise once every updateTicks runs
            boolean refreshDue = false;
            if (cacheManager.enabled) {
                cacheManager.enabled = false;
                refreshDue = true;
            } else if ((cacheManager.lastLoadTime += 1L) >= cacheManager.pageCount) {
                cacheManager.lastLoadTime = 0L;
                refreshDue = true;
            }
            if (refreshDue) {
                // The flag is set before submitting, so runs that arrive meanwhile return early at
                // the downloading check.
                cacheManager.downloading.set(true);
                if (cacheManager.cachedItems == null) {
                    ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
                    List<AdPosition> adPositions = config.adPositions;
                    if (adPositions != null && !adPositions.isEmpty()) {
                        // The map is keyed by adPositionId, so for a duplicate id the last
                        // position with that id is kept.
                        cacheManager.cachedItems = new ConcurrentHashMap<>();
                        for (AdPosition position : config.adPositions) {
                            if (position != null) {
                                cacheManager.cachedItems.put(position.adPositionId, position);
                            }
                        }
                        // A list holding only nulls leaves cachedItems null, so the next refresh
                        // tries to build the map again.
                        if (cacheManager.cachedItems.isEmpty()) {
                            cacheManager.cachedItems = null;
                        }
                    }
                }
                PositionRefresher refresher = new PositionRefresher(cacheManager);
                ThreadPoolHolder.executor.execute(refresher);
            } else {
                Logger.logDebugTag(PositionCacheManager.TAG, "lazy position update not ready");
            }
        }
    }
}
