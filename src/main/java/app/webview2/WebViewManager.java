/*
 * Singleton that owns the shared web view and its JsBridge, an optional listener for other bridge
 * messages, and the position whose clicks are tracked. A reload bridge message loads a new URL,
 * clearWv clears the cache on the main thread, and any other message goes to the listener if one
 * is set. Intercepted clicks go back through the bridge as click-track messages carrying the
 * current position. Load and close are reported to the web content through the dispatcher, and
 * close and load also go out as sdk events through DeviceUtil.
 */
package app.webview2;

import android.text.TextUtils;

import app.torronor.EcMessageDispatcher;
import app.torronor.TorroNorManager;
import app.torronor.InterceptWebView;
import app.torronor.JsBridge;
import app.glide.transform.AdPosition;
import app.util.DeviceUtil;
import app.util2.JsonUtil;
import app.util2.CallerInfo;
import app.util2.Logger;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager {
    /**
     * Receives bridge messages other than reload and clearWv; the reference itself may be null.
     */
    public AtomicReference<TorroNorManager.JsMessageListener> eventListener;
    /**
     * Both stay null until CreateWebViewTask runs, so most uses check the reference and its
     * content.
     */
    public AtomicReference<InterceptWebView> webView;
    public AtomicReference<JsBridge> jsBridge;
    /**
     * Position attached to click-track messages; CloseWebViewTask resets it to null.
     */
    public AtomicReference<AdPosition> clickPosition = new AtomicReference<>(null);

    public class PositionClickForwarder implements InterceptWebView.InterceptListener {

        @Override
        public void onIntercept(String url, float touchX, float touchY) {
            // Expects jsBridge to be set, which CreateWebViewTask does right after wiring this
            // forwarder; clickPosition may be null here.
            jsBridge.get().sendClickTrack(clickPosition.get(), "sdk_pos_click", url, touchX, touchY);
        }
    }

    public static class BridgeCallHandler implements JsBridge.MessageListener {

        @Override
        public void onMessage(String msgType, JSONObject msgData) {
            try {
                if ("reload".equals(msgType)) {
                    // getString throws when url is absent, and the catch below reports that as an
                    // error event.
                    String url = msgData.getString("url");

                    if (!TextUtils.isEmpty(url)) {
                        WebViewManagerHolder.instance.reload(url);
                    }
                } else if ("clearWv".equals(msgType)) {
                    // Posted to the main thread, because WebView methods must run there.
                    DeviceUtil.runOnMainThread(new ClearCacheTask(WebViewManagerHolder.instance));
                } else {
                    if (WebViewManagerHolder.instance.eventListener != null
                    && WebViewManagerHolder.instance.eventListener.get() != null) {
                        WebViewManagerHolder.instance.eventListener.get().onMessage(msgType, msgData);
                    }
                }
            } catch (Exception e) {
                DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            }
        }
    }

    public static final class WebViewManagerHolder {
        public static final WebViewManager instance = new WebViewManager();
    }

    /**
     * Reports sdk_wv_load at once, then loads the URL and clears the history on the main thread;
     * an empty URL is ignored.
     */
    public void reload(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // report webview load
        reportEvent("sdk_wv_load", 0L);
        DeviceUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The view may be gone by the time the main thread runs this.
                if (webView == null || webView.get() == null) {
                    return;
                }

                Logger.logDebugTag("OpenWebView", String.format("reload start, url: %s ", url));
                webView.get().loadUrl(url);
                webView.get().clearHistory();

                // Tells the web content that the page was loaded.
                reportWvEvent("wv.webviewLoaded");
                Logger.logDebugTag("OpenWebView", String.format("reload end, url: %s ", url));
            }
        });
    }

    /**
     * Broadcasts a message of the given type, tagged srcType ow and carrying the current URL,
     * through the dispatcher; nothing is sent unless both a web view and a bridge exist.
     */
    public final void reportWvEvent(String eventType) {
        if (webView == null
            || webView.get() == null) {
            Logger.logDebugTag("OpenWebView", String.format("reportOpenWvEvent %s failed, webview is null", eventType));
            return;
        }
        if (jsBridge == null
            || jsBridge.get() == null) {
            Logger.logDebugTag("OpenWebView", String.format("reportOpenWvEvent %s failed, JsBridge is null", eventType));
            return;
        }

        String url = webView.get().getUrl();
        String jsonStr;
        try {
            JSONObject message = JsonUtil.createMessage(eventType);
            message.put("srcType", "ow");
            message.put("url", url);
            jsonStr = JsonUtil.toJsonString(message);
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            // If building the message fails, jsonStr stays null and is still passed to broadcast.
            jsonStr = null;
        }
        EcMessageDispatcher.DispatcherHolder.instance.broadcast(jsonStr);
    }

    /**
     * Only sdk_wv_close also notifies the web content and adds a dur field in data; other types
     * send only event and tid. For example, a close with duration 3 sends
     * {"event":"sdk_wv_close","tid":"sdk","data":{"dur":3}}.
     */
    public void reportEvent(String eventType, long duration) {
        Logger.logDebugTag("OpenWebView", String.format("reportEvent, event: %s", eventType));
        if ("sdk_wv_close".equals(eventType)) {
            // The web content hears about the close before the sdk event is built.
            reportWvEvent("wv.webviewClose");
        }

        JSONObject reporting = null;
        if ("sdk_wv_close".equals(eventType)) {
            reporting = new JSONObject();
            try {
                reporting.put("event", eventType);
                reporting.put("tid", "sdk");
                JSONObject data = new JSONObject();
                data.put("dur", duration);
                reporting.put("data", data);
            } catch (JSONException e) {
                DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                reporting = null;
            }
        } else {
            reporting = new JSONObject();
            try {
                reporting.put("event", eventType);
                reporting.put("tid", "sdk");
            } catch (JSONException e) {
                DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                reporting = null;
            }
        }

        if (reporting != null) {
            DeviceUtil.reportEvent(null, reporting);
        }
    }
}
