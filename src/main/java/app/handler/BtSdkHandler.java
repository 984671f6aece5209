/*
 * Forwards each message handled on the given looper to a weakly held StateListener as the BTSDK
 * state, with msg.what as the code. Once the listener is collected, messages are dropped.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.melrador.downloader.state.State;

public class BtSdkHandler extends Handler {
    public WeakReference<StateListener> target;

    public BtSdkHandler (Looper looper, StateListener target) {
        super(looper);
        this.target = new WeakReference<>(target);
    }

    @Override
    public void handleMessage(Message msg) {
        if (target.get() != null) {
            target.get().onStateChanged(State.BTSDK, msg.what);
        }
    }

}
