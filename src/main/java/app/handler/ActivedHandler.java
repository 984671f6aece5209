/*
 * Handles each message on the given looper. It first stores "true" under the target package name
 * plus "_actived" in the preferences, then reports the ACTIVED state with msg.what to the weakly
 * held StateListener.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.storage.prefs.PrefsStore;

import java.lang.ref.WeakReference;

import org.melrador.downloader.conf.Config;
import org.melrador.downloader.state.State;

public class ActivedHandler extends Handler {
    public WeakReference<StateListener> target;

    public ActivedHandler(Looper looper, StateListener target) {
        super(looper);
        this.target = new WeakReference<>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        PrefsStore store = PrefsStore.getInstance();
        String key = Config.INSTANCE.getTargetPackageName() + "_actived";
        store.saveString(key, Boolean.toString(true));
        // The preference is written even when the listener has already been garbage collected.
        if (target.get() != null) {
            target.get().onStateChanged(State.ACTIVED, msg.what);
        }
    }
}
