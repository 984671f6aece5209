/*
 * Singleton registry mapping each State to a list of Android Handlers. Senders post either a bare
 * what code or an object message to every handler registered under a state, and nothing is sent
 * for a state with none.
 */
package org.melrador.downloader.state;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public enum HandlerManager {

    INSTANCE;

    /**
     * ConcurrentHashMap lets states be looked up and removed from several threads at once.
     */
    private Map<State, List<Handler>> handlers = new ConcurrentHashMap<>();

    public void sendEmptyWhat(State state, int what) {
        List<Handler> handlers = this.handlers.get(state);
        if (handlers == null) return;
        for (final Handler handler : handlers) {
            Log.d("YowinLog", "Downloader Handler sendEmptyWhat state：" + state + " whate:" + what);
            handler.sendEmptyMessage(what);
        }
    }

    public void sendObject(State state, Object object) {
        List<Handler> handlers = this.handlers.get(state);
        if (handlers == null) return;
        for (final Handler handler : handlers) {
            // Each handler gets its own Message, since one Message cannot be queued twice; what
            // stays 0, so receivers tell these apart by obj.
            Message message = new Message();
            message.obj = object;
            Log.d("YowinLog", "Downloader Handler sendObject state：" + state );
            handler.sendMessage(message);
        }
    }

    public void register(State state, Handler handler) {
        if (handler == null) return;
        List<Handler> handlers = this.handlers.get(state);
        if (handlers == null) {
            // Copy-on-write, so a handler can register while a sender walks the list.
            handlers = new CopyOnWriteArrayList<>();
            this.handlers.put(state, handlers);
        }
        handlers.add(handler);
    }

    /**
     * Removes every handler of the state at once.
     */
    public void unregister(State state) {
        this.handlers.remove(state);
    }

    /**
     * Drops one handler of the state; the state's other handlers stay.
     */
    public void unregister(State state, Handler handler) {
        List<Handler> handlers = this.handlers.get(state);
        if (handlers != null) {
            handlers.remove(handler);
        }
    }


}
