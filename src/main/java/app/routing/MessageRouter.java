/*
 * Pieces for routing messages by string key to listeners on the main thread, plus a back-press
 * exit hint. handlersByKey maps each route key to a list of RouteHandlers in a ConcurrentHashMap.
 */
package app.routing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import app.common.AndroidUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 最少够用的消息路由
 */
public class MessageRouter {

	public static MessageRouter instance = null;
	public Map<String, List<RouteHandler>> handlersByKey = new ConcurrentHashMap<>();

	public static class RouteHandler extends Handler {

		/**
		 * Held weakly, so the handler does not keep its listener alive. A routed message is
		 * dropped once the listener is collected.
		 */
		public WeakReference<RouteListener> listenerRef;
		public String routeKey;

		public RouteHandler(String routeKey, RouteListener listener) {
			/* 在主线程处理消息 */
			super(Looper.getMainLooper());
			listenerRef = new WeakReference<>(listener);
			this.routeKey = routeKey;
		}

		@Override
		public void handleMessage(Message msg) {
			RouteListener listener;
			if ((listener = listenerRef.get()) != null) {
				// The route key is passed back with the message, so one listener can tell apart
				// messages from several keys.
				listener.onRouted(routeKey, msg);
			}
		}

	}

	public interface RouteListener {
		void onRouted(String routeKey, Message msg);
	}

	public static class ExitConfirm {
		/**
		 * Epoch milliseconds of the last hint. It is static, so it is shared across the whole
		 * process and overwritten on every showExitHint call.
		 */
		public static long lastBackPressTime;

		public static void showExitHint() {
			lastBackPressTime = System.currentTimeMillis(); // 记录时间
			if (! TextUtils.isEmpty("Click again to exit the app")) {
				// The application context is used, so the toast does not depend on any activity
				// still being alive.
				Toast.makeText(AndroidUtil.getApplication(), "Click again to exit the app", Toast.LENGTH_SHORT).show();
			}
		}

	}


}
