package app.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The YoWin pages' topic bus (HN_Balance, HN_Tab = tab index, HN_Park, HN_Me, HN_NewUserTask,
 * HN_DailyTask), written like MessageRouter but kept apart from it: on MessageRouter "HN_Tab"
 * what 1 means back. Messages are delivered on the main looper and listeners are held weakly.
 */
public class MessageBus {

	public static final MessageBus instance = new MessageBus();

	/**
	 * Maps a topic to its handlers, in the order they were registered.
	 */
	public Map<String, List<TopicHandler>> handlersByTopic = new ConcurrentHashMap<>();

	public static MessageBus getInstance() {
		return instance;
	}

	/**
	 * Delivers each message on the main thread, tagged with its topic. The listener is held
	 * weakly, so messages stop once it is collected.
	 */
	public static class TopicHandler extends Handler {

		public WeakReference<MessageListener> listenerRef;
		public String topic;

		public TopicHandler(String topic, MessageListener listener) {
			super(Looper.getMainLooper());
			listenerRef = new WeakReference<>(listener);
			this.topic = topic;
		}

		@Override
		public void handleMessage(Message msg) {
			MessageListener listener;
			if ((listener = listenerRef.get()) != null) {
				listener.onMessage(topic, msg);
			}
		}
	}

	public interface MessageListener {
		void onMessage(String topic, Message msg);
	}

	public void register(String topic, MessageListener listener) {
		List<TopicHandler> handlers = handlersByTopic.get(topic);
		if (handlers == null) {
			handlersByTopic.putIfAbsent(topic, new CopyOnWriteArrayList<TopicHandler>());
			handlers = handlersByTopic.get(topic);
		}
		handlers.add(new TopicHandler(topic, listener));
	}

	/**
	 * Drops the listener from the topic; the topic's other listeners stay.
	 */
	public void unregister(String topic, MessageListener listener) {
		List<TopicHandler> handlers = handlersByTopic.get(topic);
		if (handlers == null) {
			return;
		}
		for (TopicHandler handler : handlers) {
			if (handler.listenerRef.get() == listener) {
				handlers.remove(handler);
			}
		}
	}

	public static void sendEmptyMessage(String topic, int what) {
		sendMessage(topic, what, null);
	}

	/**
	 * Posts one message to every live listener of the topic; handlers whose listener has been
	 * collected are dropped.
	 */
	public static void sendMessage(String topic, int what, Object obj) {
		List<TopicHandler> handlers = instance.handlersByTopic.get(topic);
		if (handlers == null) {
			return;
		}
		for (TopicHandler handler : handlers) {
			if (handler.listenerRef.get() == null) {
				handlers.remove(handler);
				continue;
			}
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}
}
