package app.init.config;

import android.content.Context;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.talrinix.ad.InitCallback;
import app.util2.PositionTiming;
import app.util2.PositionUpdateTask;

/**
 * The SDK init that follows a config success: it starts the position refresh timer, whose first
 * tick fetches the positions of the stored Config and downloads their creatives and end cards.
 * ConfigSuccessTask calls it on the main thread, where the result reaches the listener.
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
