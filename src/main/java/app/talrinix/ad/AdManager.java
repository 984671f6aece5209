package app.talrinix.ad;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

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
