package app.init.config;

import android.content.Context;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import app.cache.disk.ConfigHolder;
import app.common.AndroidUtil;
import app.endcard.EndCardDownloadTask;
import app.endcard.EndCardManager;
import app.endcard.EndCardResultForwarder;
import app.endcard.DownloadResultListener;
import app.glide.transform.ConfigPositionInfo;
import app.glide.transform.ConfigResponse;
import app.position.EndcardDownloadCallback;
import app.position.PositionCacheManager;
import app.position.PositionRefresher;
import app.talrinix.ad.InitCallback;
import app.util.DeviceUtil;
import app.torronor.EcPreloadTask;
import app.torronor.TorroNorManager;
import app.util2.Logger;
import app.util2.PositionTiming;
import app.util2.PositionUpdateTask;

/**
 * The SDK init that follows a config success: it preloads the end cards kept on disk, downloads
 * the stored Config's end cards and refreshes the positions, then starts the position refresh
 * timer. ConfigSuccessTask calls it on the main thread; the result reaches the listener there.
 */
public class SdkSetup {
    public static final String TAG = "TalriNixSDK";
    /**
     * Refresh timer period; PositionTiming counts ticks of it.
     */
    public static final long TICK_MILLIS = 30 * 1000;
    public static long startTime = 0;
    public static Context context;
    public static InitListener listener;
    public static AtomicBoolean initialized = new AtomicBoolean(false);
    public static AtomicBoolean initRunning = new AtomicBoolean(false);

    /**
     * Implemented by InitCallbackAdapter, which carries the caller's InitCallback.
     */
    public interface InitListener {
    }

    public static void startInit() {
        final ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        final EndCardManager endCards = EndCardManager.InstanceHolder.instance;
        if (endCards.syncedEndCards != null) {
            new EcPreloadTask(TorroNorManager.ManagerHolder.instance, context, new TorroNorManager.EcCallback() {
                @Override
                public void onComplete() {
                    Logger.logDebugTag(TAG, "end cards on disk preloaded");
                }
            }).run();
        }
        AndroidUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    prepare(config, endCards);
                } catch (Exception e) {
                    Logger.logErrorException("sdk init error", e);
                    error = "Init Unknown Internal Error";
                }
                final String result = error;
                DeviceUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyInitResult(result);
                    }
                });
            }
        });
    }

    /**
     * On a thread of its own, as it waits: the Config's end cards download into their web views, then the first
     * position refresh fetches the positions and their creatives; both are waited for, so that
     * pages bound on success find them. The refresh timer then takes over.
     */
    public static void prepare(ConfigResponse config, EndCardManager endCards) throws InterruptedException {
        PositionCacheManager manager = PositionCacheManager.InstanceHolder.INSTANCE;
        final CountDownLatch endCardsDone = new CountDownLatch(config.positionInfos.size());
        for (ConfigPositionInfo endCard : config.positionInfos) {
            final EndcardDownloadCallback callback = new EndcardDownloadCallback(manager, endCard);
            new EndCardDownloadTask(endCard, config.positionIds, new EndCardResultForwarder(endCards, new DownloadResultListener() {
                @Override
                public void onResult(boolean result, int statusCode) {
                    callback.onResult(result, statusCode);
                    endCardsDone.countDown();
                }
            })).run();
        }
        endCardsDone.await();
        // The end cards' views are built on the main thread, which also marks them ready (and may
        // clear the downloading flag); the refresh starts after that work has run.
        final CountDownLatch viewsBuilt = new CountDownLatch(1);
        DeviceUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                viewsBuilt.countDown();
            }
        });
        viewsBuilt.await();
        manager.downloading.set(true);
        new PositionRefresher(manager).run();
        while (manager.downloading.get()) {
            Thread.sleep(100);
        }
        PositionTiming timing = PositionTiming.PositionTimingHolder.instance;
        if (!timing.running.getAndSet(true)) {
            PositionTiming.initTime = System.currentTimeMillis() / 1000;
            timing.timer = new Timer();
            timing.timer.schedule(new PositionUpdateTask(timing), TICK_MILLIS, TICK_MILLIS);
        }
    }

    /**
     * A null error is success. Call it on the main thread: a success builds the position's web view.
     */
    public static void notifyInitResult(String error) {
        initialized.set(error == null);
        initRunning.set(false);
        InitCallback callback = ((InitCallbackAdapter) listener).callback;
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onFailed(error);
        }
    }
}
