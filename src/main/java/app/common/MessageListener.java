/*
 * Receives the messages that MessageHandler passes on.
 */
package app.common;

import android.os.Message;

public interface MessageListener {
    void onMessage(Message msg);
}
