/*
 * Keeps a process-wide registry of end card web views, keyed by end card id, and pushes JSON
 * message strings into them. A message can go to every view, to all views but a sender, to views
 * of one type other than a sender, or to a single id. The two builders wrap a source type and
 * position JSON (plus a data payload for wv.message) into a message string. If building fails,
 * they report the error and return null. The load tasks add views through registerWebView.
 */
package app.torronor;

import android.text.TextUtils;

import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.JsonUtil;
import request.RequestBuilder;
import app.glide.transform.AdPosition;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 分发消息给ecwebview
 */
public class EcMessageDispatcher {

    /**
     * Lazy holder: the JVM creates the instance once, thread-safely, when this class is first
     * used.
     */
    public static final class DispatcherHolder {
        public static final EcMessageDispatcher instance = new EcMessageDispatcher();
    }

    /**
     * ConcurrentHashMap lets broadcasts iterate while tasks register views without a
     * ConcurrentModificationException. A loop may or may not see a view added while it runs.
     */
    public Map<Integer, InterceptWebView> ecWebViews = new ConcurrentHashMap<>();

    public String buildWvMessage(String srcType, AdPosition pos, JSONObject data) {
        try {
            JSONObject msg = JsonUtil.createMessage("wv.message");
            msg.put("srcType", srcType);
            msg.put("pos", RequestBuilder.buildPositionJson(pos));
            msg.put("data", data);
            return JsonUtil.toJsonString(msg);
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(pos, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            return null;
        }
    }

    public String buildSdkMessage(String action, String srcType, AdPosition pos) {
        try {
            JSONObject msg = JsonUtil.createMessage(action);
            msg.put("srcType", srcType);
            msg.put("pos", RequestBuilder.buildPositionJson(pos));
            return JsonUtil.toJsonString(msg);
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(pos, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            return null;
        }
    }

    public void registerWebView(int ecId, InterceptWebView webView) {
        // A second registration under the same id replaces the earlier view.
        ecWebViews.put(ecId, webView);
    }

    public void broadcast(String message) {
        Set<Integer> ecIdSet = ecWebViews.keySet();
        if (ecIdSet.isEmpty()) {
            return;
        }
        Iterator<Integer> iterator = ecIdSet.iterator();
        while (iterator.hasNext()) {
            int ecId = iterator.next();
            InterceptWebView webView = ecWebViews.get(ecId);
            if (webView == null) {
                continue;
            }
            JsonUtil.sendToWebView(webView, message);
        }
    }

    /**
     * Skips the sender's own id; with views 1, 2 and 3 and ecId 3, the message goes to 1 and 2.
     */
    public void broadcastExcept(int ecId, String message) {
        Set<Integer> ecIdSet = ecWebViews.keySet();
        if (ecIdSet.isEmpty()) {
            return;
        }
        Iterator<Integer> iterator = ecIdSet.iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            if (key == ecId) {
                continue;
            }
            JsonUtil.sendToWebView(ecWebViews.get(key), message);
        }
    }

    public void broadcastByType(String type, int ecId, String message) {
        Set<Integer> ecIdSet = ecWebViews.keySet();
        if (ecIdSet.isEmpty()) {
            return;
        }
        Iterator<Integer> iterator = ecIdSet.iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            if (key == ecId) {
                continue;
            }
            InterceptWebView webView = ecWebViews.get(key);
            // TextUtils.equals treats two nulls as equal, so a null type argument matches only
            // views whose getType is also null.
            if (webView != null && TextUtils.equals(webView.getType(), type)) {
                JsonUtil.sendToWebView(webView, message);
            }
        }
    }

    public void sendTo(int ecId, String message) {
        // Ids that were never registered are ignored, and nothing is sent.
        if (!ecWebViews.containsKey(ecId)) {
            return;
        }
        JsonUtil.sendToWebView(ecWebViews.get(ecId), message);
    }
}
