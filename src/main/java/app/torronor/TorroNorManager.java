/*
 * Keeps the per-end-card web views and JS bridges that the load tasks create, keyed by end card
 * id, and routes traffic through them. Clicks intercepted in a view go out through that card's
 * bridge as click tracks. Messages from a bridge come in through EcJsBridgeListener, which handles
 * reload itself and hands other types to a listener registered for the id. Show, close and SDK
 * event reports for a position go to the bridge of pos.ecId, and a cause is logged and reported
 * when no such bridge exists. setPosId binds a position id to a card's bridge and view, and
 * release resets those ids to 0 and detaches the view.
 */
package app.torronor;

import android.text.TextUtils;
import android.view.ViewGroup;

import app.endcard.EndCardManager;
import app.endcard.ResourceCache;
import app.position.PositionCache;
import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.glide.transform.AdPosition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 预加载ecwebview及jsbridge
 */
public class TorroNorManager {

    /**
     * Lazy holder singleton; the static listener reaches the manager through this instance.
     */
    public static final class ManagerHolder {
        public static final TorroNorManager instance = new TorroNorManager();
    }

    public interface EcCallback {
        void onComplete();
    }

    /**
     * All three maps are keyed by end card id. Views and bridges are filled by the load tasks and
     * left in place by release, while release removes the message listener.
     */
    public Map<Integer, InterceptWebView> ecWebViews = new ConcurrentHashMap<>();
    public Map<Integer, JsBridge> jsBridges = new ConcurrentHashMap<>();
    public Map<Integer, JsMessageListener> messageListeners = new ConcurrentHashMap<>();

    public interface JsMessageListener {
        void onMessage(String type, JSONObject data);
    }

    /**
     * Static, so it holds no manager reference and looks up the singleton on each message.
     */
    public static class EcJsBridgeListener implements JsBridge.MessageListener {

        public int ecId;

        public EcJsBridgeListener(int ecId) {
            this.ecId = ecId;
        }

        @Override
        public void onMessage(String type, JSONObject data) {
            try {
                // Reload is handled here without asking any registered listener: the card's URL is
                // fetched again from the end card manager and loaded into the view under the
                // stored id.
                if ("reload".equals(type)) {
                    String htmlUrl = EndCardManager.InstanceHolder.instance.getEndCard(ecId).url;
                    ManagerHolder.instance.reloadUrl(ecId, htmlUrl);
                } else if (ManagerHolder.instance.messageListeners.containsKey(ecId)) {
                    ManagerHolder.instance.messageListeners.get(ecId).onMessage(type, data);
                }
            } catch (Exception e) {
                DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            }
        }
    }

    public boolean isCloseHidden(int ecId) {
        // Returns false when no bridge exists for the id.
        if (jsBridges != null && jsBridges.containsKey(ecId)) {
            return jsBridges.get(ecId).closeHidden;
        }
        return false;
    }

    public void reloadUrl(int ecId, String url) {
        final InterceptWebView webView = ecWebViews.get(ecId);
        // Checked on the caller's thread, so an unknown id or an empty URL never posts work to the
        // main thread.
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        // WebView calls must run on the UI thread. The map is checked again inside because it can
        // change between posting and running.
        DeviceUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Logger.logDebugTag("TorroNor", String.format("reload start, ecid: %d, url: %s ", ecId, url));
                if (ecWebViews != null && ecWebViews.containsKey(ecId)) {
                    InterceptWebView current = ecWebViews.get(ecId);
                    current.loadUrl(url);
                    current.clearHistory();
                }
                Logger.logDebugTag("TorroNor", String.format("reload end, ecid: %d, url: %s ", ecId, url));
            }
        });
    }

    /**
     * Non-static inner class, so it is created through a manager instance and reads that manager's
     * bridge map on each intercept.
     */
    public class PosClickListener implements InterceptWebView.InterceptListener {
        /**
         * The end card whose view this listener watches; its bridge sends the click.
         */
        public final int ecId;

        public PosClickListener(int ecId) {
            this.ecId = ecId;
        }

        @Override
        public void onIntercept(String url, float x, float y) {
            // Maps the intercepted URL to a position id through the position cache. It falls back
            // to position 0 when the URL is unknown or its id has no cached position; for example,
            // an unlisted URL gives a null posId, so getPosition(0) is used.
            AdPosition pos = null;
            Integer posId = PositionCache.getInstance().keyToPositionId.get(url);
            if (posId != null) {
                pos = ResourceCache.InstanceHolder.INSTANCE.getPosition(posId);
            }
            if (pos == null) {
                pos = ResourceCache.InstanceHolder.INSTANCE.getPosition(0);
            }

            JsBridge jsBridge = jsBridges.get(ecId);
            // With no bridge for this card, the click is dropped without any report.
            if (jsBridge != null) {
                jsBridge.sendClickTrack(pos, "sdk_pos_click", url, x, y);
            }
        }
    }

    public void reportEcClose(final AdPosition pos, final String event, final long timeSpan) {
        Logger.logDebugTag("TorroNor", String.format("reportEcClose, event: %s", event));
        // Forwards to the bridge of pos.ecId. Otherwise the first failing check names the cause: a
        // pos with ecId 7 and no bridge for 7 gives "can not found ecid 7 in jsbridges", which is
        // logged and reported with pos, even if pos is null.
        if (jsBridges != null && pos != null && jsBridges.containsKey(pos.ecId)) {
            jsBridges.get(pos.ecId).sendCloseTrack(pos, event, timeSpan);
        } else {
            String cause = "";
            if (jsBridges == null) {
                cause = "jsbridges invalid";
            } else if (pos == null) {
                cause = "pos invalid";
            } else if (!jsBridges.containsKey(pos.ecId)) {
                cause = String.format("can not found ecid %d in jsbridges", pos.ecId);
            }
            Logger.logDebugTag("TorroNor", String.format("reportEcClose failed, event: %s, cause: %s", event, cause));
            DeviceUtil.reportErrorEvent(pos, cause, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    // 上报展示事件
    public void reportEcShow(final AdPosition pos, final String event) {
        // Same routing and cause reporting as reportEcClose, but it sends a show event.
        Logger.logDebugTag("TorroNor", String.format("reportEcShow, event: %s", event));
        if (jsBridges != null && pos != null && jsBridges.containsKey(pos.ecId)) {
            Logger.logDebugTag("TorroNor", String.format("reportEcShow event: %s posid: %d ecid: %d", event, pos.adPositionId, pos.ecId));
            jsBridges.get(pos.ecId).reportShowEvent(pos, event);
        } else {
            String cause = "";
            if (jsBridges == null) {
                cause = "jsbridges invalid";
            } else if (pos == null) {
                cause = "pos invalid";
            } else if (!jsBridges.containsKey(pos.ecId)) {
                cause = String.format("can not found ecid %d in jsbridges", pos.ecId);
            }
            Logger.logDebugTag("TorroNor", String.format("reportEcShow failed, event: %s, cause: %s", event, cause));
            DeviceUtil.reportErrorEvent(pos, cause, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    public void reportPosEcEvent(AdPosition pos, String eventName) {
        Logger.logDebugTag("TorroNor", String.format("reportPosEcEvent, event: %s", eventName));
        // Same pattern again, passing the event name to the bridge as an SDK event.
        if (jsBridges != null && pos != null && jsBridges.containsKey(pos.ecId)) {
            jsBridges.get(pos.ecId).sendSdkEvent(pos, eventName);
        } else {
            String cause = "";
            if (jsBridges == null) {
                cause = "jsbridges invalid";
            } else if (pos == null) {
                cause = "pos invalid";
            } else if (!jsBridges.containsKey(pos.ecId)) {
                cause = String.format("can not found ecid %d in jsbridges", pos.ecId);
            }
            Logger.logDebugTag("TorroNor", String.format("reportPosEcEvent failed, event: %s, cause: %s", eventName, cause));
            DeviceUtil.reportErrorEvent(pos, cause, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    /**
     * Returns null for an id that no load task has filled.
     */
    public InterceptWebView getTorroNor(int ecId) {
        return ecWebViews.get(ecId);
    }

    /**
     * View and bridge stay in their maps with their ids reset to 0, so getTorroNor still returns
     * the view after release.
     */
    public void release(int ecId) {
        Logger.logDebugTag("TorroNor", String.format("release ecid: %d", ecId));
        if (messageListeners != null && messageListeners.containsKey(ecId)) {
            messageListeners.remove(ecId);
        }
        if (jsBridges != null && jsBridges.containsKey(ecId)) {
            jsBridges.get(ecId).setPid(0);
            jsBridges.get(ecId).setEcId(0);
        }
        if (ecWebViews != null && ecWebViews.containsKey(ecId)) {
            // Detaching matters because an Android view that still has a parent cannot be added to
            // another container.
            ecWebViews.get(ecId).setPosId(0);
            // 将webview从parent中删除
            if (ecWebViews.get(ecId).getParent() != null) {
                ((ViewGroup) ecWebViews.get(ecId).getParent()).removeView(ecWebViews.get(ecId));
            }
        }
    }

    public void setPosId(int ecId, int pid) {
        Logger.logDebugTag("TorroNor", String.format("setPid, ecid: %d, posid: %d", ecId, pid));
        // The view's position id is updated only when a bridge exists for the card, so a card that
        // has a view but no bridge is left unchanged.
        if (jsBridges != null && jsBridges.containsKey(ecId)) {
            jsBridges.get(ecId).setPid(pid);
            if (ecWebViews != null && ecWebViews.containsKey(ecId)) {
                ecWebViews.get(ecId).setPosId(pid);
            }
        }
    }
}
