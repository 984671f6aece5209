/*
 * A lazily created singleton that holds the client's cached positions, endcards, creative index,
 * two queues and the key-to-id map. ConfigResponseHandler rebuilds these on each config, and the
 * maps are ConcurrentHashMaps so download threads and the main thread can read and write them
 * together.
 */
package app.position;

import app.cache.disk.HttpCacheUtils;
import app.endcard.ResourceCache;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigPositionInfo;
import app.util2.AppContext;
import app.util2.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PositionCache {
    public Map<Integer, AdPosition> cachedPositions = new ConcurrentHashMap<Integer, AdPosition>();
    public Map<Integer, ConfigPositionInfo> cachedEndcards = new ConcurrentHashMap<Integer, ConfigPositionInfo>();
    /**
     * Holds one position per creativeId, which is used to reuse a downloaded creative's
     * extraI/extraH for other positions.
     */
    public Map<Integer, AdPosition> positionsByCreativeId = new ConcurrentHashMap<Integer, AdPosition>();
    public SyncList<AdPosition> cachedQueue = new SyncList<AdPosition>();
    public SyncList<AdPosition> pendingQueue = new SyncList<AdPosition>();
    public Map<String, Integer> keyToPositionId = new ConcurrentHashMap<String, Integer>();

    public static PositionCache instance;
    public static final String LOG_TAG = "b";

    /**
     * Moves the position to the end of cachedQueue, for example [A, B, C] becomes [A, C, B] when B
     * is added. An id not in cachedPositions only logs a failure and leaves the queue unchanged.
     */
    public void addToCachedPositions(int positionId) {
        String log;
        AdPosition position = this.cachedPositions.get(positionId);
        if (position == null) {
            log = String.format("addCachedPos %d failed", positionId);
        } else {
            Logger.logDebugTag(LOG_TAG, String.format("addCachedPos %d start", positionId));
            SyncList<AdPosition> queue = this.cachedQueue;
            // Move the position to the end of the queue
            synchronized (queue.items) {
                for (Object item : queue.items) {
                    // Only the first equal entry is removed, and the loop stops there.
                    if (item.equals(position)) {
                        queue.items.remove(item);
                        break;
                    }
                }
                queue.items.add(position);
            }
            log = String.format("addCachedPos %d end", positionId);
        }
        Logger.logDebugTag(LOG_TAG, log);
    }

    /**
     * Body and "-header" files are deleted only when no other cached id uses the same creativeId.
     * Otherwise the method returns without deleting anything.
     */
    public final void deletePositionResources(AdPosition position) {
        for (AdPosition old : this.cachedPositions.values()) {
            if (old.adPositionId != position.adPositionId && old.creativeId == position.creativeId) {
                return;
            }
        }
        HttpCacheUtils.deleteCacheFile(AppContext.getApplication(), position.sourceName, null);
        HttpCacheUtils.deleteCacheFile(AppContext.getApplication(), position.sourceName, "-header");
    }

    /**
     * Registers the position both in ResourceCache and in cachedPositions under its adPositionId.
     */
    public void cachePosition(AdPosition position) {
        ResourceCache.InstanceHolder.INSTANCE.positions.put(position.adPositionId, position);
        this.cachedPositions.put(position.adPositionId, position);
    }

    /**
     * The method is synchronized so concurrent first calls still create only one instance.
     */
    public synchronized static PositionCache getInstance() {
        if (instance == null) {
            instance = new PositionCache();
        }
        return instance;
    }
}
