/*
 * Runs as a Runnable to fetch the resources of one end card. If the card has no tags, it only
 * checks that a local index file exists. Otherwise it takes each tag URL from the fresh HTTP cache
 * or from the network and unzips it into the card's cache directory. After an unzip failure, run
 * clears the cached body and header of every tag and tries exactly once more. On success the card
 * is stored in the EndCardManager singleton under its minWidth and the manager's JSON is persisted
 * as "EndCard". On failure the same instance reschedules itself through retryDelays and reports
 * false once the delays run out.
 */
package app.endcard;

import android.app.Application;

import app.cache.disk.ConfigHolder;
import app.cache.disk.HttpCacheUtils;
import app.glide.transform.ConfigPositionInfo;
import app.net.StringUtil;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.FileDownloader;
import app.util2.Logger;
import app.util2.ThreadPoolHolder;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载endCard资源
 */
public class EndCardDownloadTask implements Runnable {


    /**
     * The card being fetched. Its minWidth is the key for the manager map, the cache directory and
     * the index URL. Its url field is overwritten with the local index URL on success.
     */
    public ConfigPositionInfo endCard;
    /**
     * 重试任务延迟时间(s)
     */
    public List<Integer> retryDelays;
    /**
     * 下载结束回调
     */
    public DownloadCallback callback;

    /**
     * Fixed at construction. It is true only for a non-null, non-empty delay list, and it guards
     * the later retryDelays.size() call against null.
     */
    public AtomicBoolean retryEnabled;
    /**
     * Index of the next delay to use. It persists across runs because the scheduler re-runs this
     * same object. Example: with delays [5, 30], the first failure waits 5 s, the second waits 30
     * s, and the third reports false.
     */
    public AtomicInteger retryIndex;


    private static final String LOG_TAG = "EcResRunnable";

    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_DOWNLOAD_FAILED = 2;
    private static final int RESULT_UNZIP_FAILED = 3;


    @Override
    public void run() {
        //do download endCard
        // One of the RESULT_* codes. RESULT_UNZIP_FAILED only comes from the non-empty tags
        // branch, so tags is non-null in the loop below.
        int downloadResult = downloadEndCard(endCard);
        //如果unzip失败,清空缓存,重新下载unzip一下
        if (downloadResult == RESULT_UNZIP_FAILED) {
            // Without an Application the cache files are not removed, but the second attempt below
            // still runs.
            Application context = AppContext.getApplication();
            if (context != null) {
                for (String url : endCard.tags) {
                    // Both the cached body and its "-header" companion are deleted for each tag,
                    // so the second attempt does not reuse the archive that failed to unzip.
                    HttpCacheUtils.deleteCacheFile(context, url, null);
                    HttpCacheUtils.deleteCacheFile(context, url, "-header");
                }
            }
            // Only one immediate re-attempt is made. Its result, whatever it is, drives the save
            // and retry steps below.
            downloadResult = downloadEndCard(endCard);
        }

        //保存endCard信息(保存失败不影响下载结果)
        boolean saveResult = downloadResult == RESULT_SUCCESS;
        if (saveResult) {
            EndCardManager instance = EndCardManager.InstanceHolder.instance;
            // Locking the manager keeps the map update and the JSON snapshot together when several
            // tasks finish at the same time.
            synchronized (instance) {
                try {
                    instance.endCards.put(endCard.minWidth, endCard);
                    ConfigHolder.ConfigManagerHolder.instance.put("EndCard", instance.toJson());
                } catch (Throwable e) {
                    // A persistence error is only logged and reported. saveResult stays true, so
                    // the callback still receives true.
                    Logger.logError("Save EndCard Error : " + e.getLocalizedMessage());
                    DeviceUtil.reportErrorEvent(null, String.format("save %s error, %s",
                            endCard.url, e.getMessage()), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                }
            }
        }

        //如果下载或unzip失败,定时重试
        if (saveResult) {
            this.callback.onFinished(true);
        } else if (retryEnabled.get()
                && retryIndex.get() != retryDelays.size()) {
            // getAndIncrement returns the current delay slot and advances it. The log line
            // therefore prints the 1-based attempt number.
            int delay = retryDelays.get(retryIndex.getAndIncrement());
            Logger.logDebug(StringUtil.startBuilder("retry download ec at ")
                    .append(retryIndex.get()).append(" delay : ").append(delay)
                    .toString());
            // Reschedules this same instance, so endCard, retryIndex and callback carry over to
            // the next run.
            ThreadPoolHolder.schedule(this, delay, TimeUnit.SECONDS);
        } else {
            // Also reached on the first failure when retries were disabled at construction.
            DeviceUtil.reportErrorEvent(null, "download endcard failed, maximum retries reached", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            this.callback.onFinished(false);
        }
    }


    public EndCardDownloadTask(ConfigPositionInfo endCard, List<Integer> retryDelays, DownloadCallback callback) {
        this.endCard = endCard;
        this.retryDelays = retryDelays;
        this.callback = callback;
        //重试策略配置为空时,任务失败之后不重试或不启动定时重试
        this.retryEnabled = new AtomicBoolean(this.retryDelays != null && !this.retryDelays.isEmpty());
        this.retryIndex = new AtomicInteger(0);
    }

    /**
     * Returns a RESULT_* code. On success it also sets endCard.url to the local index. Exceptions
     * thrown in the download loop become RESULT_DOWNLOAD_FAILED.
     */
    public final int downloadEndCard(ConfigPositionInfo endCard) {
        String logMsg;
        if (endCard != null) {
            List<String> tags = endCard.tags;
            //tags域为空则表示本地Index，否则表示远程endcard资源
            if (tags == null || tags.isEmpty()) {
                // For the tagless case nothing is downloaded. Success depends only on whether this
                // minWidth's index file already exists.
                String url = EndCardManager.InstanceHolder.instance.getIndexUrl(endCard.minWidth);
                //检测本地存不存在(去掉"file://"前缀)
                if (HttpCacheUtils.fileExists(url.substring(7))) {
                    endCard.url = url;
                    Logger.logDebugTag(LOG_TAG, String.format("get endcard: %d success from local by ecid, urls is empty", endCard.minWidth));
                    return RESULT_SUCCESS;
                }
                return RESULT_DOWNLOAD_FAILED;
            } else {
                //下载ec
                try {
                    // Every tag's archive in the loop is unzipped into this one directory for the
                    // card.
                    String positionDir = EndCardManager.InstanceHolder.instance.getCacheDir(endCard.minWidth);
                    for (String url : tags) {
                        long downloadStart = System.currentTimeMillis();
                        Logger.logDebugTag(LOG_TAG, String.format("download endcard: %d start", endCard.minWidth));
                        File downloadFile;
                        // A fresh cache entry is read from disk; otherwise the URL is fetched over
                        // the network.
                        if (HttpCacheUtils.isFresh(AppContext.getApplication(), url)) {
                            Logger.logDebugTag(LOG_TAG, String.format("download endcard: %d start, from local", endCard.minWidth));
                            //读取缓存文件
                            downloadFile = HttpCacheUtils.getCacheFile(AppContext.getApplication(), url, null);
                        } else {
                            Logger.logDebugTag(LOG_TAG, String.format("download endcard: %d start, from network", endCard.minWidth));
                            downloadFile = FileDownloader.download(url);
                        }
                        // A null result and a file that does not exist both count as a download
                        // failure.
                        if (downloadFile != null && downloadFile.exists()) {
                            long cost = System.currentTimeMillis() - downloadStart;
                            Logger.logDebugTag(LOG_TAG, String.format("download endcard: %d success, cost: %d", endCard.minWidth, cost));
                            long unzipStart = System.currentTimeMillis();
                            if (DeviceUtil.unzipFile(downloadFile, positionDir)) {
                                long unzipCost = System.currentTimeMillis() - unzipStart;
                                Logger.logDebugTag(LOG_TAG, String.format("unzip endcard: %d success, cost: %d", endCard.minWidth, unzipCost));
                            } else {
                                long unzipCost = System.currentTimeMillis() - unzipStart;
                                Logger.logDebugTag(LOG_TAG, String.format("unzip endcard: %d failed, cost: %d", endCard.minWidth, unzipCost));
                                DeviceUtil.reportErrorEvent(null, String.format("endcard unzip to %s failed", positionDir), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                                // Returning here skips any remaining tags. run reacts to this code
                                // by wiping the caches and trying once more.
                                return RESULT_UNZIP_FAILED;
                            }
                        } else {
                            long cost = System.currentTimeMillis() - downloadStart;
                            Logger.logDebugTag(LOG_TAG, String.format("download endcard: %d failed, cost: %d", endCard.minWidth, cost));
                            DeviceUtil.reportErrorEvent(null, String.format("download %s failed", url), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                            return RESULT_DOWNLOAD_FAILED;
                        }
                    }
                    // The url is set only after every tag has been unzipped successfully.
                    endCard.url = EndCardManager.InstanceHolder.instance.getIndexUrl(endCard.minWidth);
                    return RESULT_SUCCESS;
                } catch (Throwable e) {
                    Logger.logDebugTag(LOG_TAG, String.format("download endcard: %d failed, error: %s", endCard.minWidth, e.getLocalizedMessage()));
                    logMsg = String.format("download endcard error, %s", e.toString());
                }
            }
        } else {
            logMsg = String.format("download endcard failed, endcard is null");
        }
        DeviceUtil.reportErrorEvent(null, logMsg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        return RESULT_DOWNLOAD_FAILED;
    }


    /**
     * Called with true after the first successful run, or with false after retries are exhausted
     * or disabled. It is not called on intermediate failures.
     */
    public interface DownloadCallback {

        void onFinished(boolean result);
    }
}
