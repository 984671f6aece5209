/*
 * Keeps per-id registries of intercepting WebViews, their JS bridges and page message listeners,
 * all keyed by the same wvId. createWebView builds a view and its bridge and registers both, and
 * destroyWebView tears them down again in the order listener, bridge, view. Intercepted clicks
 * flow through PosClickListener to the bridge's click tracking, while bridge messages flow through
 * BridgeMessageForwarder to whatever listener is registered under that id. A single layout
 * container is held weakly behind a one-permit semaphore, and the whole manager is one shared
 * instance.
 */
package app.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.talrinix.sdk.ads.AdsHandleManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

import app.endcard.ResourceCache;
import app.position.PositionCache;
import app.torronor.EcMessageDispatcher;
import app.torronor.TorroNorManager.JsMessageListener;
import app.torronor.InterceptWebView;
import app.torronor.InterceptWebView.InterceptListener;
import app.torronor.JsBridge;
import app.torronor.JsBridge.MessageListener;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.glide.transform.AdPosition;
import app.util.DeviceUtil;

/**
 * WebView资源管理
 */
public class WebViewManager {

    public static final String TAG = WebViewManager.class.getSimpleName();
    /**
     * Concurrent maps, so reads and removals from different threads need no extra locking.
     * createWebView fills webViews and jsBridges, but nothing in this class puts into listeners,
     * so callers add those entries directly.
     */
    public Map<Integer, InterceptWebView> webViews = new ConcurrentHashMap<>();
    public Map<Integer, JsBridge> jsBridges = new ConcurrentHashMap<>();
    public Map<Integer, JsMessageListener> listeners = new ConcurrentHashMap<>();

    /**
     * The layout is held weakly so the manager never keeps it alive. get returns null before any
     * setContainer call or after the layout is collected.
     */
    public WeakReference<RelativeLayout> containerRef = new WeakReference<>(null);
    /**
     * The semaphore has one permit, so getContainer and setContainer never run at the same time.
     */
    public Semaphore lock = new Semaphore(1);

    /**
     * 单例实现
     */
    public static final class InstanceHolder {
        /**
         * Built on first access to InstanceHolder, and JVM class initialisation makes that
         * creation thread-safe.
         */
        public static final WebViewManager INSTANCE = new WebViewManager();
    }

    private WebViewManager() {
    }

    /**
     * Null if the id was never created or has already been destroyed.
     */
    public InterceptWebView getWebView(int wvId) {
        return webViews.get(wvId);
    }

    /**
     * 创建 WebView
     */
    public final InterceptWebView createWebView(Context context, int wvId, int posId) {
        // The view is built on the application context, so it holds no reference to the calling
        // Activity.
        InterceptWebView webView = new InterceptWebView(context.getApplicationContext());
        webView.setListener(new PosClickListener(wvId));
        webView.setType("cw");
        webView.setWvId(wvId);
        webView.setPosId(posId);

        // 增加映射关系
        EcMessageDispatcher.DispatcherHolder.instance.ecWebViews.put(wvId, webView);

        // 创建桥接对象
        JsBridge jsBridge = new JsBridge();
        jsBridge.attach(posId, 0, webView);
        // The forwarder looks the listener up each time a message arrives, so a listener
        // registered after creation still receives messages.
        jsBridge.listener = new BridgeMessageForwarder(wvId);

        // 缓存资源
        webViews.put(wvId, webView);
        // A second call with the same wvId overwrites both entries without destroying the earlier
        // view.
        jsBridges.put(wvId, jsBridge);
        return webView;
    }

    /**
     * Non-static so it can reach this manager's jsBridges map.
     */
    public class PosClickListener implements InterceptListener {

        public int wvId;

        public PosClickListener(int wvId) {
            this.wvId = wvId;
        }

        @Override
        public void onIntercept(String posKey, float clickX, float clickY) {
            AdPosition posInfo = null;

            // The position registered under posKey is tried first, then wvId itself is used as the
            // position key. posInfo may still be null and is passed on as is.
            Integer posId = PositionCache.getInstance().keyToPositionId.get(posKey);
            if (posId != null) {
                posInfo = ResourceCache.InstanceHolder.INSTANCE.getPosition(posId);
            }
            if (posInfo == null) {
                posInfo = ResourceCache.InstanceHolder.INSTANCE.getPosition(wvId);
            }

            // If the bridge was already removed by destroyWebView, the click is dropped without a
            // report.
            JsBridge jsBridge = jsBridges.get(wvId);
            if (jsBridge != null) {
                jsBridge.sendClickTrack(posInfo, "sdk_pos_click", posKey, clickX, clickY);
            }
        }
    }

    /**
     * Static, so it reaches the maps through the shared instance rather than through an enclosing
     * object.
     */
    public static class BridgeMessageForwarder implements MessageListener {

        public int wvId;

        public BridgeMessageForwarder(int wvId) {
            this.wvId = wvId;
        }

        @Override
        public void onMessage(String key, JSONObject extra) {
            // Any exception from the listener is reported here instead of propagating back into
            // the bridge.
            try {
                JsMessageListener listener = InstanceHolder.INSTANCE.listeners.get(wvId);
                if (listener != null) {
                    listener.onMessage(key, extra);
                }
            } catch (Exception e) {
                DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            }
        }
    }


    public RelativeLayout getContainer() {
        RelativeLayout container = null;
        try {
            // If acquire is interrupted, no permit is taken, so skipping release is correct and
            // null is returned.
            lock.acquire();
            container = containerRef.get();
            lock.release();
        } catch (InterruptedException e) {
            Logger.logErrorTag(TAG, "getWebviewContainer exception, " + e.getLocalizedMessage());
        }
        return container;
    }

    public void setContainer(RelativeLayout container) {
        try {
            // On interruption the previous container reference stays in place.
            lock.acquire();
            containerRef = new WeakReference<>(container);
            lock.release();
        } catch (InterruptedException e) {
            Logger.logErrorTag(TAG, "setWebviewContainer exception, " + e.getLocalizedMessage());
        }
    }

    public void destroyWebView(int wvId) {
        // 移除关联的事件监听器
        if (listeners.containsKey(wvId)) {
            // The listener is removed first, so no page message is forwarded while the bridge and
            // view are being torn down.
            listeners.remove(wvId);
        }
        // 释放桥接对象
        if (jsBridges.containsKey(wvId)) {
            JsBridge jsBridge = jsBridges.get(wvId);
            if (jsBridge != null) {
                WebView bridgeWebView = jsBridge.webView;
                if (bridgeWebView != null) {
                    // Unregisters the interface the page reaches as "sdk", so script can no longer
                    // call into the bridge.
                    bridgeWebView.removeJavascriptInterface("sdk");
                }
                AdsHandleManager.INSTANCE.removeListener(jsBridge);
            }
            jsBridges.remove(wvId);
        }

        // 释放 WebView 对象
        InterceptWebView webView = webViews.get(wvId);
        if (webView != null) {
            // The view is detached from the view hierarchy before destroy, as WebView.destroy
            // expects.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.clearHistory();
            webView.clearFormData();
            // false clears only the in-memory cache and leaves the disk cache files in place.
            webView.clearCache(false);
            webView.setWebViewClient(null);
            webView.freeMemory();
            webView.destroy();
            // The map entry is removed only after destroy. For an unknown wvId this whole block is
            // skipped.
            webViews.remove(wvId);
        }
    }

    /**
     * 上报事件数据
     *
     * @param wvId   WebView id
     * @param event  event key
     * @param params event params
     */
    public void reportEvent(int wvId, String event, Map<String, Object> params) {
        Logger.logDebugTag(TAG, String.format("reportEvent, event: %s", event));
        JSONObject data = DeviceUtil.buildEvent(event, params);
        // A null event from buildEvent means nothing is reported.
        if (data == null) {
            return;
        }
        AdPosition posInfo = null;
        JsBridge jsBridge = jsBridges.get(wvId);
        // The position comes from the bridge's posId. With no bridge for wvId, the event is still
        // reported, with a null position.
        if (jsBridge != null) {
            int posId = jsBridge.posId;
            posInfo = ResourceCache.InstanceHolder.INSTANCE.getPosition(posId);
        }
        DeviceUtil.reportEvent(posInfo, data);
    }

    /**
     * A page command for the view wvId could not be carried out: the failure event is reported
     * under the view's position, then cb tells the calling page.
     */
    public void onFailure(int wvId, String event, Runnable cb) {
        // No params are passed. Even if buildEvent returns null and nothing is reported, cb still
        // runs.
        reportEvent(wvId, event, null);
        cb.run();
    }

    public interface WebViewCallback {
    }
}
