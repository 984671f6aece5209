package app.init.config;

import android.content.Context;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.cache.disk.ConfigHolder;
import app.endcard.EndCardDownloadTask;
import app.endcard.EndCardManager;
import app.endcard.ResultCallback;
import app.glide.transform.ConfigPositionInfo;
import app.glide.transform.ConfigResponse;
import app.position.EndcardDownloadCallback;
import app.position.PositionCacheManager;
import app.talrinix.ad.InitCallback;
import app.torronor.EcPreloadTask;
import app.torronor.TorroNorManager;
import app.util2.Logger;
import app.util2.PositionTiming;
import app.util2.PositionUpdateTask;
import app.util2.ThreadPoolHolder;

/**
 * The SDK init that follows a config success: it preloads the end cards kept on disk, downloads
 * the stored Config's end cards, and starts the position refresh timer, whose first tick fetches
 * the positions and their creatives. ConfigSuccessTask calls it on the main thread, where the
 * result reaches the listener.
 */
public class SdkInitializer2 {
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
        ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        EndCardManager endCards = EndCardManager.InstanceHolder.instance;
        if (endCards.syncedEndCards != null) {
            new EcPreloadTask(TorroNorManager.ManagerHolder.instance, context, new TorroNorManager.EcCallback() {
                @Override
                public void onComplete() {
                    Logger.logDebugTag(TAG, "end cards on disk preloaded");
                }
            }).run();
        }
        PositionCacheManager manager = PositionCacheManager.InstanceHolder.INSTANCE;
        for (ConfigPositionInfo endCard : config.positionInfos) {
            ThreadPoolHolder.executor.execute(new EndCardDownloadTask(endCard, config.positionIds,
                    new ResultCallback(endCards, new EndcardDownloadCallback(manager, endCard))));
        }
        PositionTiming timing = PositionTiming.PositionTimingHolder.instance;
        if (!timing.running.getAndSet(true)) {
            PositionTiming.initTime = System.currentTimeMillis() / 1000;
            timing.timer = new Timer();
            timing.timer.schedule(new PositionUpdateTask(timing), 0, TICK_MILLIS);
        }
        notifyInitResult(null);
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
