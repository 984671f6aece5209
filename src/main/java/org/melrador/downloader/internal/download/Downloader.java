/*
 * Base for downloads keyed by URL: getInstance keeps one SegmentedDownloadJob per URL. Each job's
 * directory and hash key come from the MD5 hex of its URL plus a retry suffix. Subclasses supply
 * status, paths, listener, start and cleanup.
 */
package org.melrador.downloader.internal.download;

import android.content.Context;
import android.text.TextUtils;

import app.midano.AppUtils;
import app.download.task.SegmentedDownloadJob;
import app.download.task.DownloadListener;
import app.net.StringUtil;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.melrador.downloader.PsApp;

public abstract class Downloader {

    public static final String TAG = "Downloader";

    public enum DownloadMode {
        MASTER, SLAVE, RETRIED
    }

    public static final ThreadPoolExecutor DOWNLOAD_POOL;
    public static final ThreadPoolExecutor SERIAL_POOL;
    static {
        // SERIAL_POOL has a single thread, so its tasks run one at a time in submission order.
        DOWNLOAD_POOL = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        SERIAL_POOL = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    }

    public final String cacheDir;
    public final String hash;

    //URL
    public final String url;

    /**
     * Volatile so a change on one thread is seen by readers of getSuffix on other threads.
     */
    public volatile int retryIndex;

    /**
     * Weak keys: an entry may vanish once its URL string is unreachable elsewhere, and getInstance
     * then builds a new job.
     */
    public static final Map<String, Downloader> INSTANCES = new WeakHashMap<String, Downloader>();

    /**
     * After an unlocked miss it checks again under the class lock. A second miss creates a
     * SegmentedDownloadJob, kept under its URL.
     */
    public static Downloader getInstance(String url) {
        Downloader job = INSTANCES.get(url);
        if (job == null) {
            synchronized (Downloader.class) {
                job = INSTANCES.get(url);
                if (job == null) {
                    job = new SegmentedDownloadJob(url);
                    INSTANCES.put(url, job);
                }
            }
        }
        return job;
    }

    public abstract String getStatus();

    public String getDirPath() {
        return cacheDir + getSuffix();
    }

    public abstract String getTempPath();

    public String getHashKey() {
        return hash + getSuffix();
    }

    /**
     * Example: retryIndex 0 gives an empty suffix and retryIndex 2 gives "_2", so a cacheDir of
     * <base>/<hash> becomes <base>/<hash>_2.
     */
    public String getSuffix() {
        return retryIndex == 0 ? "" : StringUtil.startBuilder("_")
                .append(retryIndex).toString();
    }

    public abstract void setMd5(String md5);

    public Downloader(String dlUrl) {
        if (TextUtils.isEmpty(dlUrl))
            throw new IllegalArgumentException("Empty url given");
        url = dlUrl;
        // External app storage is preferred; a null result falls back to the private app_down
        // directory.
        File baseDir = PsApp.app.getExternalFilesDir(null);
        if (null == baseDir) {
            baseDir = PsApp.app.getDir("app_down", Context.MODE_PRIVATE);
        }
        // Equal URLs give equal hex digests, so they share a directory and hash key.
        byte[] bUrl = dlUrl.getBytes();
        String hsh = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(bUrl);
            hsh = AppUtils.bytesToHex(m.digest());
        } catch (NoSuchAlgorithmException e) {
        }
        cacheDir = baseDir.getAbsolutePath() + "/" + hsh;
        hash = hsh;
        File newDir = new File(cacheDir);
        // A directory left from an earlier job for the same URL is passed to cleanup() rather than
        // created again.
        if (newDir.isDirectory()) {//是否已存在
            cleanup();
        } else if (!newDir.mkdirs()) {
            baseDir.getAbsolutePath();
        }
    }

    public abstract void setListener(DownloadListener listener);

    public abstract void start();

    public abstract void cleanup();
}
