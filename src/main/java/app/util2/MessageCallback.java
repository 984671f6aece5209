/*
 * Callback for Android messages, which WeakHandler delivers to its weakly held target.
 */
package app.util2;

import android.os.Message;

public interface MessageCallback {
    void onMessage(Message message);
}
