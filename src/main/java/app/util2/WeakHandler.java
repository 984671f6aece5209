/*
 * Handler that passes each message on the given looper to a callback held only through a weak
 * reference, so the handler does not keep the callback alive. Once the callback is collected,
 * messages are dropped.
 */
package app.util2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    public WeakReference<MessageCallback> target;

    public WeakHandler(MessageCallback callback, Looper loop) {
        super(loop);
        this.target = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message message) {
        if (target != null) {
            MessageCallback callback = target.get();
            if (callback != null) {
                callback.onMessage(message);
            }
        }
    }
}
