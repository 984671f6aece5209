package app.endcard;

import app.cache.disk.HttpCacheUtils;
import app.glide.transform.AdPosition;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.FileDownloader;
import app.util2.Logger;
import app.util2.ThreadPoolHolder;
import c.b.a.p.encoding.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载广告位资源（延迟重试）
 */
public class PositionDownloadTask implements Runnable {


    public interface DownloadCallback {

        void onComplete(boolean result);
    }

    public AdPosition position;
    public List<Integer> retryDelays;
    public DownloadCallback callback;

    public AtomicBoolean retryEnabled;
    public AtomicInteger retryIndex;

    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_DOWNLOAD_FAILED = 2;
    private static final int RESULT_UNZIP_FAILED = 3;



    @Override
    public void run() {
        AdPosition pos = this.position;
        // A placeholder only: every path through the try or catch assigns result before it is
        // read.
        int result = RESULT_UNZIP_FAILED;

        try {
            long start = System.currentTimeMillis();
            Logger.logDebugTag(logTag, String.format("download position: %d start", pos.adPositionId));
            // Always goes to the network. Unlike the end-card task, there is no freshness check
            // against the HTTP cache.
            File file = FileDownloader.download(pos.sourceName);

            if (file != null) { //下载成功

                // Response headers live in a companion cache file keyed by the same URL with a
                // "-header" suffix.
                File headerFile = HttpCacheUtils.getCacheFile(AppContext.getApplication(), pos.sourceName, "-header");
                String headerContent = HttpCacheUtils.readHeaderField(headerFile, "Content-Type");
                // Keeps only the MIME type. For example, "text/html; charset=utf-8" becomes
                // "text/html". If the header field comes back null, the split throws and the catch
                // turns it into a download failure.
                String contentType = headerContent.split(";")[0].trim();
                pos.extraI = contentType;
                Logger.logDebugTag(logTag, String.format("download position: %d url: %s mime-type:%s", pos.adPositionId, pos.sourceName, contentType));

                //html
                if ("text/html".equalsIgnoreCase(contentType)) {
                    long cost = System.currentTimeMillis() - start;
                    Logger.logDebugTag(logTag, String.format("download position: %d success, cost: %d", pos.adPositionId, cost));
                    FileInputStream fis = DeviceUtil.openFileIfExists(file);
                    // The body is decoded as UTF-8 whatever charset the header declared.
                    String content = new String(DeviceUtil.readAllBytes(fis), Charsets.UTF8);
                    pos.extraH = content;
                    result = RESULT_SUCCESS;
                }
                //zip
                else if ("application/zip".equalsIgnoreCase(contentType)) {
                    //解压
                    long startUnzip = System.currentTimeMillis();
                    ResourceCache cache = ResourceCache.InstanceHolder.INSTANCE;
                    // Unzip failure leads to the same delayed retry as a download failure; no
                    // cache is cleared first.
                    boolean unzipped = DeviceUtil.unzipFile(file, cache.getPositionDir(pos.adPositionId));
                    if (unzipped) {
                        pos.extraH = "file://" + cache.getPositionDir(pos.adPositionId) + File.separator + "index.html";
                        long cost = System.currentTimeMillis() - startUnzip;
                        Logger.logDebugTag(logTag, String.format("unzip position: %d success, cost: %d", pos.adPositionId, cost));
                        result = RESULT_SUCCESS;
                    } else {
                        long cost = System.currentTimeMillis() - startUnzip;
                        Logger.logDebugTag(logTag, String.format("unzip positioin: %d failed, cost: %d", pos.adPositionId, cost));
                        result = RESULT_UNZIP_FAILED;
                        DeviceUtil.reportErrorEvent(pos, String.format("position unzip to %s failed", cache.getPositionDir(pos.adPositionId)), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());

                    }
                }
                //other
                else {
                    // Unrecognised types succeed with extraH left unchanged.
                    result = RESULT_SUCCESS;
                }
            } else {
                long cost = System.currentTimeMillis() - start;
                Logger.logDebugTag(logTag, String.format("download position: %d failed, cost: %d", pos.adPositionId, cost));
                result = RESULT_DOWNLOAD_FAILED;
                DeviceUtil.reportErrorEvent(pos, String.format("download failed from %s", pos.sourceName), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            }
        } catch (Exception e) {
            result = RESULT_DOWNLOAD_FAILED;
            DeviceUtil.reportErrorEvent(pos, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }

        if (result == RESULT_SUCCESS) {
            this.callback.onComplete(true);
        } else {
            //如果下载或unzip失败,定时重试
            if (retryEnabled.get()
                    && retryIndex.get() != retryDelays.size()) {
                int delay = retryDelays.get(retryIndex.getAndIncrement());
                ThreadPoolHolder.schedule(this, delay, TimeUnit.SECONDS);
            } else {
                DeviceUtil.reportErrorEvent(null, "download position failed, maximum retries reached", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                // Also reached on the first failure when the delay list was null or empty.
                this.callback.onComplete(false);
            }
        }
    }

    public PositionDownloadTask(AdPosition position, List<Integer> retryDelays, DownloadCallback callback) {
        this.position = position;
        this.retryDelays = retryDelays;
        this.callback = callback;
        this.retryEnabled = new AtomicBoolean(this.retryDelays != null && !this.retryDelays.isEmpty());
        this.retryIndex = new AtomicInteger(0);
    }

    /**
     * Evaluates to "PositionDownloadTask".
     */
    public static final String logTag = PositionDownloadTask.class.getSimpleName();
}
