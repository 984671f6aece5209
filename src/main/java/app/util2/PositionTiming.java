/*
 * Singleton whose constructor copies the cached config's placementType into the position cache
 * manager as pageSize and derives pageCount from it. A missing Config entry leaves both values
 * unchanged. PositionUpdateTask reads the static initTime.
 */
package app.util2;

import app.cache.disk.ConfigHolder;
import app.glide.transform.ConfigResponse;
import app.position.PositionCacheManager;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class PositionTiming {
    public static long initTime;
    public AtomicBoolean running = new AtomicBoolean(false);
    public Timer timer = null;

    public static final class PositionTimingHolder {
        public static final PositionTiming instance = new PositionTiming();
    }

    public PositionTiming() {
        ConfigResponse confResp = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        if (confResp != null) {
            int capacity = confResp.placement.placementType;
            PositionCacheManager cacheManager = PositionCacheManager.InstanceHolder.INSTANCE;
            cacheManager.pageSize = capacity;
            // Converting to double keeps the fraction in the division: 45 / 30.0 = 1.5 rounds up
            // to 2, while 60 gives exactly 2.
            double capacityValue = capacity;
            // number of 30-unit ticks between updates
            cacheManager.pageCount = (int) Math.ceil(capacityValue / 30.0);
        }
    }
}
