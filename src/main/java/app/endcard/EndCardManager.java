/*
 * Keeps end-card records keyed by id and writes them out as a Base64-encoded JSON array of
 * id/version pairs. As an Observer of the config holder, it rebuilds a separate synced map from
 * the stored "EndCard" string on its first notification, then unregisters itself. A record is kept
 * only when its cached index.html exists on disk; each missing one is reported as an
 * "ec_res_not_found" event. CountingCallback adds up download outcomes in the shared singleton's
 * counters and tells the listener once the outcomes reach the expected total.
 */
package app.endcard;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.cache.disk.ConfigHolder;
import app.glide.transform.ConfigPositionInfo;
import app.cache.disk.HttpCacheUtils;

public class EndCardManager implements Observer {
    /**
     * Live records keyed by id, read by getEndCard, toJson and PositionImpl.canDisplay; a
     * concurrent map, so it may be read and written from different threads.
     */
    public Map<Integer, ConfigPositionInfo> endCards = new ConcurrentHashMap<>();
    /**
     * Replaced by update on each non-empty sync and holds only records whose index.html file was
     * found.
     */
    public Map<Integer, ConfigPositionInfo> syncedEndCards;
    /**
     * Success and failure tallies; CountingCallback compares their sum with totalCount to decide
     * when all downloads are done.
     */
    public AtomicInteger loadedCount;
    public AtomicInteger failedCount;
    public int totalCount;
    public DownloadResultListener listener;

    public EndCardManager(EndCardResultForwarder callback) {
    }

    /**
     * 持久化存储
     */
    public final String toJson() throws JSONException {
        // Each non-null entry becomes {"id": minWidth, "ver": minHeight}; for example id 3 version
        // 2 gives [{"id":3,"ver":2}] before encoding.
        JSONArray dataArray = new JSONArray();
        JSONObject itemJson;
        for (Map.Entry<Integer, ConfigPositionInfo> entry : endCards.entrySet()) {
            ConfigPositionInfo endCard = entry.getValue();
            if (endCard == null) {
                continue;
            }
            itemJson = new JSONObject();
            itemJson.put("id", endCard.minWidth);
            itemJson.put("ver", endCard.minHeight);
            dataArray.put(itemJson);
        }
        String dataStr = dataArray.toString();
        Logger.logDebug("Save EndCards : " + dataStr);
        // Base64.DEFAULT wraps lines and ends with a newline; update decodes with the same flag,
        // which accepts that form.
        return new String(Base64.encode(dataStr.getBytes(), Base64.DEFAULT));
    }

    /**
     * 同步结束页数据
     */
    @Override
    public void update(Observable observable, Object arg) {
        String endCardData = ConfigHolder.ConfigManagerHolder.instance.getTyped("EndCard", String.class);
        Logger.logDebug("endCard syncData original Data: " + endCardData);
        // On a null or empty value the synced map is left as it was, but the observer is still
        // removed below.
        if (!TextUtils.isEmpty(endCardData)) {
            // A fresh map each sync; if parsing throws partway, the entries added before the error
            // stay in it.
            syncedEndCards = new ConcurrentHashMap<>();
            try {
                endCardData = new String(Base64.decode(endCardData, Base64.DEFAULT));
                Logger.logDebug("endCard syncData : " + endCardData);
                JSONArray dataArray = new JSONArray(endCardData);

                ConfigPositionInfo endCard;
                JSONObject itemJson;
                for (int i = 0; i < dataArray.length(); i++) {
                    // Non-object elements yield null and are skipped; a missing "id" or "ver"
                    // reads as 0.
                    itemJson = dataArray.optJSONObject(i);
                    endCard = null;
                    if (itemJson != null) {
                        endCard = new ConfigPositionInfo();
                        endCard.minWidth = itemJson.optInt("id");
                        endCard.minHeight = itemJson.optInt("ver");
                    }
                    if (endCard == null) {
                        continue;
                    }

                    if (HttpCacheUtils.fileExists(getIndexUrl(endCard.minWidth).substring(7))) {
                        endCard.url = getIndexUrl(endCard.minWidth);
                        // Keyed by id, so a duplicate id in the array replaces the earlier entry.
                        syncedEndCards.put(endCard.minWidth, endCard);
                    } else {
                        JSONObject eventJson = new JSONObject();
                        eventJson.put("event", "ec_res_not_found");
                        eventJson.put("tid", "sdk");
                        eventJson.put("ecid", Integer.valueOf(endCard.minWidth));
                        DeviceUtil.reportEvent(null, eventJson);
                    }
                }
            } catch (Throwable e) {
                // Any decode or JSON error ends the loop, is logged and is reported as an error
                // event.
                Logger.logError("EndCard SyncData Error : " + e.getLocalizedMessage());
                DeviceUtil.reportErrorEvent(null, String.format("syncData error, %s", e.getMessage()), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            }
        }
        // Unregisters after the first notification whatever the outcome, so a later config change
        // won't trigger another sync unless the manager is added again.
        ConfigHolder.ConfigManagerHolder.instance.deleteObserver(this);
    }

    public ConfigPositionInfo getEndCard(int id) {
        // Returns null for an unknown id; reads endCards, not the synced map.
        return endCards.get(id);
    }

    /**
     * For example, id 5 gives "<filesDir>/talrinix/5". Without a context the path becomes
     * "/talrinix/5".
     */
    public String getCacheDir(int id) {
        String dir = "";
        Context context = AppContext.getApplication();
        if (context != null) {
            dir = context.getFilesDir().getAbsolutePath();
        }
        dir += "" + File.separator + "talrinix" + File.separator + id;
        Logger.logDebug("EndCard file dir : " + dir);
        return dir;
    }

    public String getIndexUrl(int id) {
        return "file://" + getCacheDir(id) + File.separator + "index.html";
    }

    public static final class InstanceHolder {
        /**
         * Eager singleton built when the holder class loads, with a null callback.
         */
        public static final EndCardManager instance = new EndCardManager(null);
    }

    public static class CountingCallback implements EndCardDownloadTask.DownloadCallback {
        public CountingCallback(EndCardResultForwarder forwarder) {
        }

        @Override
        public void onFinished(boolean success) {
            // Chooses which counter this outcome increments; both counters belong to the shared
            // singleton.
            AtomicInteger count = success ? InstanceHolder.instance.loadedCount : InstanceHolder.instance.failedCount;

            EndCardManager manager = InstanceHolder.instance;
            synchronized (manager) {
                // Counted under the lock, so only the last of two concurrent downloads sees the
                // full sum.
                count.incrementAndGet();
                // Fires only when the sum equals totalCount exactly; with totalCount 3, two
                // successes and one failure give onResult(false, 1), and three successes give
                // onResult(true, 1).
                if (manager.loadedCount.get() + manager.failedCount.get() == manager.totalCount) {
                    DownloadResultListener listener = manager.listener;
                    if (listener != null) {
                        listener.onResult(manager.loadedCount.get() == manager.totalCount, 1);
                    }
                }
            }
        }
    }
}
