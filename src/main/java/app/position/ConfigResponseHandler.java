/*
 * Reconciles a newly fetched position config with the shared PositionCache. It decides which ad
 * positions are removed, kept, given an already cached creative, or downloaded, and which endcards
 * are dropped or added. applyConfig changes the cache maps and queues, then passes results to the
 * shared PositionCacheManager through reportReady, reportDownloadResult and syncSameCrid, and
 * through the itemsById, downloadStates and readyStates maps that it clears and refills. Downloads
 * run on ThreadPoolHolder.executor and report back through PositionDownloadCallback and
 * EndcardDownloadCallback. The manager's downloading flag is cleared here only on failure or when
 * nothing needs downloading.
 */
package app.position;

import android.os.Build;

import app.cache.disk.HttpCacheUtils;
import app.torronor.TorroNorManager;
import app.endcard.EndCardDownloadTask;
import app.endcard.EndCardManager;
import app.endcard.EndCardResultForwarder;
import app.endcard.PositionDownloadTask;
import app.endcard.ResourceCache;
import app.endcard.ResultForwarder;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigPositionInfo;
import app.glide.transform.ConfigResponse;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.util2.ThreadPoolHolder;
import report.ConfigCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class ConfigResponseHandler implements ConfigCallback {
    public final PositionCacheManager handler;

    public ConfigResponseHandler(PositionCacheManager handler) {
        this.handler = handler;
    }

    @Override
    public void onConfigFailed(String msg) {
        // Resets the downloading flag first so a failed request does not leave it set, then
        // reports and logs the message.
        this.handler.downloading.set(false);
        DeviceUtil.reportErrorEvent(null, msg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        Logger.logErrorTag(PositionCacheManager.TAG, "lazy config request error, " + msg);
    }

    /**
     * The steps run in a fixed order: reconcile positions by id, prune the creative index, queue
     * missing creatives, reconcile endcards, rebuild the key map, then report. Example with cached
     * {1: crid 10, 2: crid 20}, index {10, 20} and new {1: crid 10, 2: crid 30, 3: crid 10}. Id 1
     * is kept unchanged. Id 2 is queued for download. Id 3 reuses crid 10's extras. Crid 20 leaves
     * the index, and crid 30 is downloaded once.
     */
    public void applyConfig(ConfigResponse config) {
        PositionCache cache = PositionCache.getInstance();
        List<AdPosition> allPositions = config.adPositions;
        // allCaches indexes the new positions by id. byCreativeId keeps the first position seen for
        // each creativeId, so later positions sharing a creative do not replace it.
        HashMap<Integer, AdPosition> allCaches = new HashMap();
        HashMap<Integer, AdPosition> byCreativeId = new HashMap<Integer, AdPosition>();
        for (AdPosition position : allPositions) {
            allCaches.put(position.adPositionId, position);
            if (!byCreativeId.containsKey(position.creativeId)) {
                byCreativeId.put(position.creativeId, position);
            }
        }
        Map<Integer, AdPosition> downloadById = new HashMap<Integer, AdPosition>();
        Map<Integer, AdPosition> downloadByCreativeId = new HashMap<Integer, AdPosition>();
        LinkedList<AdPosition> pendingList = new LinkedList<AdPosition>();
        LinkedList<AdPosition> cachedList = new LinkedList<AdPosition>();

        // Cached ids missing from the new config go to pendingList and are removed. Ids with an
        // unchanged creative go to cachedList. Ids whose creative changed go to neither list and
        // are handled in the next loop.
        for (AdPosition current : cache.cachedPositions.values()) {
            if (!allCaches.containsKey(current.adPositionId)) {
                pendingList.add(current);
                // cachedPositions is a ConcurrentHashMap, so removing entries while iterating its
                // values does not throw.
                cache.cachedPositions.remove(current.adPositionId);
                // The files stay on disk while another cached position still uses the same
                // creativeId.
                cache.deletePositionResources(current);
            } else if (current.creativeId == allCaches.get(current.adPositionId).creativeId) {
                cachedList.add(current);
            }
        }

        int ecId;
        AdPosition current;
        // A new or changed position whose creative is already in positionsByCreativeId reuses that
        // entry's extraI/extraH and is cached without a download. An unchanged position is
        // skipped. Every other position is queued by id.
        for (AdPosition position : allCaches.values()) {
            if (!cache.cachedPositions.containsKey(position.adPositionId)) {
                AdPosition existing = cache.positionsByCreativeId.get(position.creativeId);
                if (existing != null) {
                    position.extraI = existing.extraI;
                    position.extraH = existing.extraH;
                    // The new position object replaces any older one under the same id, and copies
                    // the extras so it needs no download.
                    cache.cachedPositions.put(position.adPositionId, position);
                    cachedList.add(position);
                    continue;
                }
            } else {
                current = cache.cachedPositions.get(position.adPositionId);
                if (current.creativeId == position.creativeId) {
                    continue;
                }

                AdPosition existing = cache.positionsByCreativeId.get(position.creativeId);
                if (existing != null) {
                    position.extraI = existing.extraI;
                    position.extraH = existing.extraH;
                    cache.cachedPositions.put(position.adPositionId, position);
                    cachedList.add(position);
                    continue;
                }
            }
            // A position reaches this line only when its creative is not in positionsByCreativeId.
            downloadById.put(position.adPositionId, position);

        }

        // Creatives no longer referenced by any new position are dropped from positionsByCreativeId and
        // their files are deleted.
        for (AdPosition position : cache.positionsByCreativeId.values()) {
            if (!byCreativeId.containsKey(position.creativeId)) {
                cache.positionsByCreativeId.remove(position.creativeId);
                cache.deletePositionResources(position);
            }
        }

        // One position per missing creative goes into downloadByCreativeId. Which one is picked
        // follows HashMap iteration order, not config order. Its id also goes into downloadById.
        // An unchanged position whose creative is missing from the index is queued here too.
        for (AdPosition position : allCaches.values()) {
            if (!cache.positionsByCreativeId.containsKey(position.creativeId)) {
                if (!downloadByCreativeId.containsKey(position.creativeId)) {
                    downloadByCreativeId.put(position.creativeId, position);
                }
                if (!downloadById.containsKey(position.adPositionId)) {
                    downloadById.put(position.adPositionId, position);
                }
            }
        }

        cache.cachedQueue.replaceItems(cachedList);
        cache.pendingQueue.replaceItems(pendingList);


        // posDownloadList is every position that waits on a download. creativePosDownloadList
        // holds one position per creative, and only those are actually fetched.
        ArrayList<AdPosition> posDownloadList = new ArrayList(downloadById.values());
        ArrayList<AdPosition> creativePosDownloadList = new ArrayList(downloadByCreativeId.values());
        List<ConfigPositionInfo> allEndcards = config.positionInfos;
        ArrayList<ConfigPositionInfo> newEndcards = new ArrayList();
        for (ConfigPositionInfo endcard : allEndcards) {
            // Endcards are keyed by minWidth throughout. Only endcards with no TorroNor loaded
            // under that value go into newEndcards.
            if (TorroNorManager.ManagerHolder.instance.getTorroNor(endcard.minWidth) == null) {
                newEndcards.add(endcard);

            }
        }
        LinkedList<ConfigPositionInfo> addList = new LinkedList();
        LinkedList<ConfigPositionInfo> deleteList = new LinkedList();
        LinkedList<ConfigPositionInfo> validList = new LinkedList();
        for (ConfigPositionInfo endcard : cache.cachedEndcards.values()) {
            boolean isFound;
            // Streams are only available from API 24
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                isFound = false;
                for (ConfigPositionInfo newEndcard : newEndcards) {
                    if (endcard.minWidth == newEndcard.minWidth) {
                        isFound = true;
                        break;
                    }
                }
            } else {
                // EndcardIdMatcher runs the same minWidth comparison as the loop above.
                Stream<ConfigPositionInfo> stream = newEndcards.stream().filter(new EndcardIdMatcher(cache, endcard));
                isFound = stream != null && stream.count() > 0;
            }
            if (!isFound) {
                // A cached endcard missing from newEndcards is dropped, and both the body file and
                // the "-header" file of each of its tags are deleted.
                cache.cachedEndcards.remove(endcard.minWidth);
                for (String tag : endcard.tags) {
                    HttpCacheUtils.deleteCacheFile(AppContext.getApplication(), tag, null);
                    HttpCacheUtils.deleteCacheFile(AppContext.getApplication(), tag, "-header");
                }
                deleteList.add(endcard);
            } else {
                validList.add(endcard);
            }
        }

        // addList receives only endcards not yet in cachedEndcards. Only these are downloaded
        // below.
        for (ConfigPositionInfo endcard : newEndcards) {
            if (!cache.cachedEndcards.containsKey(endcard.minWidth)) {
                cache.cachedEndcards.put(endcard.minWidth, endcard);
                addList.add(endcard);
            }
        }

        // If two positions share a key, the later one's id wins.
        HashMap<String, Integer> newKeyToIds = new HashMap();
        for (AdPosition position : allPositions) {
            newKeyToIds.put(position.key, position.adPositionId);
        }

        // Stale keys are removed first and the new ones are put afterwards, so keyToPositionId
        // ends equal to newKeyToIds.
        Iterator iterator = cache.keyToPositionId.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!newKeyToIds.containsKey(key)) {
                cache.keyToPositionId.remove(key);
            }
        }

        for (Map.Entry<String, Integer> entry : newKeyToIds.entrySet()) {
            cache.keyToPositionId.put(entry.getKey(), entry.getValue());
        }

        if (!pendingList.isEmpty()) {
            // Positions that were removed from the cache are reported under "delete".
            this.handler.reportReady(pendingList, "delete");
        }
        ArrayList<AdPosition> needTorroNorReload = new ArrayList();
        if (!cachedList.isEmpty()) {
            ArrayList<AdPosition> downloaded = new ArrayList();
            for (AdPosition position : cachedList) {
                // An ecType 0 position with a positive ecId whose TorroNor is not loaded is held
                // back. For example, ecId 5 with nothing loaded goes to needTorroNorReload instead
                // of being reported "new".
                if (position.ecType == 0) {
                    ecId = position.ecId;
                    if (ecId > 0 && TorroNorManager.ManagerHolder.instance.getTorroNor(ecId) == null) {
                        needTorroNorReload.add(position);
                        continue;
                    }
                }
                downloaded.add(position);
            }
            if (!downloaded.isEmpty()) {
                this.handler.reportReady(downloaded, "new");
            }
        }
        // Tracking and downloads start only when some creative or endcard is missing. Held-back
        // reload positions are tracked in this branch, and reported at once in the other.
        if (!creativePosDownloadList.isEmpty() || !addList.isEmpty()) {
            PositionCacheManager handler = this.handler;
            List<Integer> idList = config.positionIds;
            // Each tracked position and endcard starts in UNKNOEW until its callback reports.
            PositionCacheManager.DownloadState state = PositionCacheManager.DownloadState.UNKNOEW;
            // The manager's tracking maps are cleared so they describe only this round.
            handler.itemsById.clear();
            for (AdPosition position : posDownloadList) {
                handler.itemsById.put(position.adPositionId, position);
            }

            for (AdPosition position : needTorroNorReload) {
                handler.itemsById.put(position.adPositionId, position);
            }
            handler.downloadStates.clear();
            Iterator downloadAdPosIterator = posDownloadList.iterator();
            while (downloadAdPosIterator.hasNext()) {
                current = (AdPosition) downloadAdPosIterator.next();
                handler.downloadStates.put(current.adPositionId, state);
            }
            Iterator reloadIterator = needTorroNorReload.iterator();
            while (reloadIterator.hasNext()) {
                current = (AdPosition) reloadIterator.next();
                // Held-back positions are marked SUCCESS up front, because no position download is
                // started for them.
                handler.downloadStates.put(current.adPositionId, PositionCacheManager.DownloadState.SUCCESS);
            }
            handler.readyStates.clear();
            Iterator iterator1 = addList.iterator();
            while (iterator1.hasNext()) {
                ConfigPositionInfo currentEndcard = (ConfigPositionInfo) iterator1.next();
                handler.readyStates.put(currentEndcard.minWidth, state);
            }
            for (AdPosition position : creativePosDownloadList) {
                Logger.logDebugTag(PositionCacheManager.TAG, String.format("download position[%d] start", position.adPositionId));
                boolean useNetwork = false;
                // Only adType 0 with a source ending in .zip is fetched, so "Banner.ZIP" matches
                // after lowercasing. Locale.ROOT keeps the lowercasing independent of the device
                // language. Every other position is reported successful at once.
                if (position.adType == 0 && position.sourceName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    useNetwork = true;
                }
                if (useNetwork) {
                    ResourceCache holder = ResourceCache.InstanceHolder.INSTANCE;
                    PositionDownloadCallback callback = new PositionDownloadCallback(handler, position, posDownloadList);
                    // The position is registered in ResourceCache before its task is queued, so
                    // the task can find it.
                    holder.positions.put(position.adPositionId, position);
                    PositionDownloadTask task = new PositionDownloadTask(position, idList, new ResultForwarder(holder, callback));
                    ThreadPoolHolder.executor.execute(task);
                } else {
                    handler.reportDownloadResult(true, position.adPositionId, position.sourceName);
                    // extraI is set only after the result is reported, and before syncSameCrid is
                    // called on posDownloadList.
                    position.extraI = "unknow";
                    handler.syncSameCrid(posDownloadList, position);
                }
            }
            for (ConfigPositionInfo endcard : addList) {
                Logger.logDebugTag(PositionCacheManager.TAG, String.format("download endcard[%d] start", endcard.minWidth));


                EndCardManager manager = EndCardManager.InstanceHolder.instance;
                // Each endcard gets its own callback, which updates readyStates under that
                // endcard's minWidth.
                EndcardDownloadCallback callback = new EndcardDownloadCallback(handler, endcard);
                EndCardDownloadTask task = new EndCardDownloadTask(endcard, idList, new EndCardResultForwarder(manager, callback));
                ThreadPoolHolder.executor.execute(task);
            }
        } else {
            if (!needTorroNorReload.isEmpty()) {
                // Held-back positions are reported at once here, because no endcard download is
                // pending that could complete them.
                this.handler.reportReady(needTorroNorReload, "new");
            }
            this.handler.downloading.set(false);
            Logger.logDebugTag(PositionCacheManager.TAG, "no position or endcard should be update");
        }


    }
}
