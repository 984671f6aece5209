/*
 * Receives SDK start-up callbacks, logs each one and sends its outcome to HandlerManager as a
 * State message with 1 for success or 0 for failure. It then tries to pass on a stored token. The
 * shared configReady flag guards the failure path: restoreToken runs on a failure only when no
 * earlier failure or configuration success has set the flag. Every configuration success sets the
 * flag and calls restoreToken.
 */
package app.downloader;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import app.talrinix.ad.InitCallback;
import app.endcard.UrlHolder;
import app.init.config.SdkInitializer;
import report.ReportHelper;
import app.storage.prefs.PrefsStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;

public class SdkInitListener implements InitCallback {
    public static final String logTag = "b";

    /**
     * Static, so all listeners share it. Nothing in this class sets it back to false.
     */
    public static AtomicBoolean configReady = new AtomicBoolean(false);

    /**
     * A missing or empty token does nothing. Otherwise it is reported now if config succeeded, or
     * kept in UrlHolder.currentUrl for later.
     */
    public final void restoreToken() {
        String token = PrefsStore.getInstance().prefs.getString("firebase_token", null);
        if (!TextUtils.isEmpty(token)) {
            if (SdkInitializer.configSuccess.get()) {
                ReportHelper.reportToken(token);
            } else {
                UrlHolder.currentUrl = token;
            }
        }
    }

    public SdkInitListener(Activity activity) {
        new WeakReference<Activity>(activity);
    }

    @Override
    public void onSuccess() {
        Log.d(logTag, "sdk init success");
        HandlerManager.INSTANCE.sendEmptyWhat(State.BTSDK, 1);
    }

    @Override
    public void onFailed(String errorMsg) {
        Log.e(logTag, "sdk init error: " + errorMsg);
        HandlerManager.INSTANCE.sendEmptyWhat(State.BTSDK, 0);
        // getAndSet returns the old value and sets true in one step, so only a caller that finds
        // false goes on. For example, with two failures in a row, the second sees true and returns
        // before restoreToken.
        if (configReady.getAndSet(true)) {
            return;
        }
        restoreToken();
    }

    @Override
    public void onConfigSuccess(int fromWhere) {
        Log.d(logTag, "sdk configuration init success, cause: " + fromWhere);
        configReady.set(true);
        HandlerManager.INSTANCE.sendEmptyWhat(State.START, 1);
        restoreToken();
    }
}
