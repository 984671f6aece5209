/*
 * Tracks downloads of ad positions and their end cards and tells the web view when each position
 * is ready. Results arrive through onDownloaded. A position is announced once its own files
 * succeed and any tracked end card it depends on has succeeded; until then it waits at SUCCESS for
 * flushSuccessful. Announced positions move to SENDED and into PositionCache. When neither state
 * map holds UNKNOEW, the downloading flag is cleared. Payloads are JSON from toJsonObject,
 * broadcast through EcMessageDispatcher.
 */
package app.position;

import app.torronor.EcMessageDispatcher;
import app.glide.transform.AdPosition;
import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.JsonUtil;
import app.util2.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionCacheManager {

    public static final String TAG = "h";

    /**
     * Holder idiom: the instance is created on first access to INSTANCE, with a null refresher.
     */
    public static final class InstanceHolder {
        public static final PositionCacheManager INSTANCE = new PositionCacheManager(null);
    }

    /**
     * onDownloaded clears this once every tracked state has left UNKNOEW.
     */
    public AtomicBoolean downloading = new AtomicBoolean(false);// 控制并发
    public int pageSize = 30;//默认每次去拉30条广告位
    /**
     * Count of 30-item pages, worked out in the constructor from pageSize.
     */
    public long pageCount = 0;
    public long lastLoadTime = 0;
    public boolean enabled = true;

    public Map<Integer, AdPosition> cachedItems;
    /**
     * Keyed by position id: FAIL on error, SUCCESS while waiting on an end card, SENDED once
     * announced, and UNKNOEW counts as still pending.
     */
    public Map<Integer, DownloadState> downloadStates = new ConcurrentHashMap<Integer, DownloadState>(); // 记录每个广告位的下载状态
    /**
     * Keyed by end card id. Only ids present here are consulted, so an untracked end card never
     * holds a position back.
     */
    public Map<Integer, DownloadState> readyStates = new ConcurrentHashMap<Integer, DownloadState>(); // 记录每个EC的下载状态
    /**
     * flushSuccessful looks positions up here, so each SUCCESS entry in downloadStates needs a
     * matching item here.
     */
    public Map<Integer, AdPosition> itemsById =  new ConcurrentHashMap<>();// ID到item的索引

    public enum DownloadState {
        UNKNOEW, SUCCESS, FAIL, SENDED
    }


    /**
     * The refresher argument is not kept.
     */
    public PositionCacheManager(PositionRefresher refresher) {
        // page数量取整
        // Field initializers run before this body, so pageSize is already set: 30 gives
        // ceil(30/30) = 1 page, 31 would give 2.
        pageCount = (int) Math.ceil(pageSize / 30d);
    }



    /**
     * Converts positions in list order through toJsonObject; a JSONException reaches the caller.
     */
    public static JSONArray toJsonArray(List<AdPosition> positions) throws JSONException {
        JSONArray array = new JSONArray();
        for (AdPosition item : positions) {
            array.put(toJsonObject(item));
        }

        return array;
    }

    /**
     * Maps fields to short keys, such as adPositionId to id and creativeId to crid; a null item
     * gives null.
     */
    public static JSONObject toJsonObject(AdPosition item) throws JSONException {
        if (item == null) {
            return null;
        } else {
            JSONObject obj = new JSONObject();
            obj.put("id", item.adPositionId);
            obj.put("type", item.adType);
            obj.put("key", item.key);
            obj.put("ecps", item.ecPrices);
            obj.put("crid", item.creativeId);
            obj.put("ecid", item.ecId);
            obj.put("source", item.source);
            obj.put("mpid", item.mediaPlacementId);
            obj.put("cpid", item.channelPlacementId);
            obj.put("crps", item.creativePrices);
            obj.put("ectype", item.ecType);
            obj.put("ecurl", item.ecUrl);
            // For an item whose extraI is application/zip, url takes extraH; otherwise it takes
            // sourceName. extraI must not be null, or equals throws.
            obj.put("url", item.extraI.equals("application/zip") ? item.extraH : item.sourceName);//内嵌版：url字段决定了当前ec的路径
            return obj;
        }
    }

    /**
     * Second pass for positions parked at SUCCESS, using the same end card test as onDownloaded.
     * Writing SENDED while iterating is allowed on a ConcurrentHashMap and only replaces the value
     * of an existing key.
     */
    public final void flushSuccessful() {
        // 获取对应ec的下载状态
        for (Map.Entry<Integer, DownloadState> entry : downloadStates.entrySet()) {
            if (entry.getValue() == DownloadState.SUCCESS) {
                AdPosition position = itemsById.get(entry.getKey());
                boolean endCardDownloaded = true;
                // Only ecType 0 positions wait, and only when ecId is positive and tracked. For
                // example, ecId 7 with readyStates {7: FAIL} keeps the position waiting, while
                // ecId 0 or an untracked 7 lets it through.
                if (position.ecType == 0) {//是cr有ec
                    if (position.ecId > 0 && readyStates.containsKey(position.ecId)) {
                        if (readyStates.get(position.ecId) != DownloadState.SUCCESS) {
                            endCardDownloaded = false;
                        }
                    }
                }
                if (endCardDownloaded) {
                    onReady(position);
                    PositionCache.getInstance().addToCachedPositions(position.adPositionId);
                    downloadStates.put(position.adPositionId, DownloadState.SENDED);
                }
            }
        }
    }

    /**
     * A null cell means an end card finished. Its state is not changed here; parked positions are
     * rechecked, and endCardId is used only in the logs. For a position, success either announces
     * it or parks it at SUCCESS, and failure marks it FAIL. Either way the completion check
     * follows.
     */
    public final void onDownloaded(AdPosition cell, final int endCardId, boolean status) {
        String message = String.format("onDownloaded[%d] start", cell != null ? cell.adPositionId : endCardId);
        Logger.logDebugTag(TAG, message);
        if (cell != null) {
            if (status) {
                boolean endCardDownloaded = true;
                if (cell.ecType == 0) {//是cr有ec
                    if (cell.ecId > 0 && readyStates.containsKey(cell.ecId)) {
                        if (readyStates.get(cell.ecId) != DownloadState.SUCCESS) {
                            endCardDownloaded = false;
                        }
                    }
                }
                if (endCardDownloaded) {
                    onReady(cell);
                    PositionCache.getInstance().addToCachedPositions(cell.adPositionId);
                    downloadStates.put(cell.adPositionId, DownloadState.SENDED);
                } else {//等待EC有状态再判断
                    downloadStates.put(cell.adPositionId, DownloadState.SUCCESS);
                }
            } else {
                downloadStates.put(cell.adPositionId, DownloadState.FAIL);
            }
        } else {
            flushSuccessful();
        }

        message = String.format("onDownloaded[%d] end", cell != null ? cell.adPositionId : endCardId);
        Logger.logDebugTag(TAG, message);
        //检查是否下载完毕，广告位和endcard各自的下载是否完毕
        boolean readyComplete = !readyStates.values().contains(DownloadState.UNKNOEW);//endcard是否下载完毕
        boolean downloadComplete = !downloadStates.values().contains(DownloadState.UNKNOEW);//广告位是否下载完毕
        if (readyComplete && downloadComplete) {
            // A final flush catches positions whose end card finished after they did.
            flushSuccessful();
            downloading.set(false);
            message = "all position and endcard download finished";
            Logger.logDebugTag(TAG, message);
        }
    }

    /**
     * Announces a single position, with states set to new.
     */
    public final void onReady(AdPosition pos) {
        String message = String.format("onReady %d start", pos.adPositionId);
        Logger.logDebugTag(TAG, message);
        reportReady(Arrays.asList(pos), "new");
        message = String.format("onReady %d end", pos.adPositionId);
        Logger.logDebugTag(TAG, message);
    }



    /**
     * When building the payload fails, it is null and nothing is broadcast.
     */
    public final void reportReady(List<AdPosition> readyPositions, String state) {
        // 下载完成，通知 wv 刷新广告位
        String json = buildPayload(readyPositions, "wv.posReady", state);
        if (json != null) {
            EcMessageDispatcher.DispatcherHolder.instance.broadcast(json);
        }
    }

    /**
     * Finishes the primary position first, then every other cell with the same creativeId. Those
     * cells get the primary's extraI and extraH, so they point at the same downloaded material.
     * Each one goes through onDownloaded as a success, so it is either announced or left waiting
     * on its end card.
     */
    public final void syncSameCrid(List<AdPosition> cells, AdPosition primary) {
        // 缓存 primary cell信息
        PositionCache.getInstance().positionsByCreativeId.put(primary.creativeId, primary);
        // 缓存 primary cell
        PositionCache.getInstance().cachePosition(primary);
        // 更新广告位状态
        onDownloaded(primary, primary.ecId, true);
        // for (cells 中)同原材料ID的cell，同步 primary cell 的相关信息
        for (AdPosition cell : cells) {
            // The id check skips the primary itself if it also appears in cells.
            if ((primary.creativeId == cell.creativeId) && (primary.adPositionId != cell.adPositionId)) {
                // 同材料ID的广告位，同步原材料已下载相关信息
                cell.extraI = primary.extraI;
                cell.extraH = primary.extraH;
                // 缓存该广告位
                PositionCache.getInstance().cachePosition(cell);
                // 更新广告位状态
                onDownloaded(cell, primary.ecId, true);
            }
        }
    }

    /**
     * Produces {type, srcType: "sdk", states, pos: [...]}; reportReady, for example, passes
     * wv.posReady and new. Any exception is reported and null is returned.
     */
    public static String buildPayload(List<AdPosition> positions, String type, String states) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("srcType", "sdk");
            obj.put("states", states);

            JSONArray jsonArray = toJsonArray(positions);
            obj.put("pos", jsonArray);
            return JsonUtil.toJsonString(obj);
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null, e.getMessage(), CallerInfo.getCallerFile(),
                    CallerInfo.getCallerMethod());
        }
        return null;
    }

    public final void reportDownloadResult(boolean success, int positionId, String url) {
        String tag;
        if (success) {
            tag = "sdk_pos_download_success";
        } else {
            tag = "sdk_pos_download_fail";
        }
        // The anonymous HashMap subclass captures url and positionId; the id goes out as a decimal
        // string, e.g. 509 as "509".
        JSONObject eventObject = DeviceUtil.buildEvent(tag, new HashMap<String, Object>() {{

            put("url",url);
            put("remarks", String.format("%d", positionId));
        }});
        // The event is sent only when DeviceUtil.buildEvent returns an object.
        if (eventObject != null) {
            DeviceUtil.reportEvent(null, eventObject);
        }
    }
}
