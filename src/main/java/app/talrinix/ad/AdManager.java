package app.talrinix.ad;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.init.config.ConfigRequestTask;
import app.init.config.InitContext;
import app.init.config.SdkInitializer;
import app.init.config.StartTime;

public class AdManager {
    public static final String TAG = "h";

    public AtomicBoolean initialized = new AtomicBoolean(false);

    public InitCallback listener;
    /**
     * Starts at NA. Init, load and show callbacks overwrite it, so it holds only the latest event.
     */
    public AtomicReference<AdState> state = new AtomicReference<>(AdState.NA);
    /**
     * InitCallbackImpl sets this after init success with a live activity; it is null before that.
     */
    public AdPositionController positionController;

    // 交互activity
    public WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * The SDK's public entry. Requests the config for appKey; the results reach listener, and after
     * an init success the position positionId loads for activity.
     */
    public void init(Activity activity, String appKey, int positionId, InitCallback listener) {
        this.listener = listener;
        this.activityRef = new WeakReference<>(activity);
        SdkInitializer.configListener = new InitContext(new InitCallbackImpl(this, positionId), activity, appKey);
        SdkInitializer.startTime = StartTime.startTime = System.currentTimeMillis();
        SdkInitializer.configRunning.set(true);
        new ConfigRequestTask(appKey).run();
    }

    /**
     * Shows the position in activity: now if it has loaded, otherwise as soon as it loads (LoadRunnable).
     */
    public void show(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        initialized.set(true);
        if (positionController != null && positionController.position.loaded.get()) {
            positionController.show(activity);
        }
    }

    public enum AdState {
        NA,
        ACTIVITY_INVALID,
        CONF_INIT_SUCCESS,
        INIT_SUCCESS,
        INIT_FAILED,
        LOAD_SUCCESS,
        LOAD_FAILED,
        SHOW_SUCCESS,
        SHOW_FAILED,
        CLOSED,
    }
}
