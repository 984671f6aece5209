/*
 * A Handler on the given looper that passes each message to a weakly held listener. Messages are
 * dropped when the listener is null or has been collected. Runnables that are posted still run.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageHandler extends Handler {
    public WeakReference<MessageListener> owner;

    public MessageHandler(MessageListener listener, Looper looper) {
        super(looper);
        this.owner = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        if (owner != null) {
            MessageListener listener = owner.get();
            if (listener != null) {
                listener.onMessage(msg);
            }
        }
    }

}
