/*
 * Bridges JavaScript in an InterceptWebView to native code: attach exposes this object to page
 * scripts as "sdk", and pages call postMessage with a JSON string whose "m" field names an action
 * and whose "d" field carries its data. postMessage tries handleAdAction, then
 * handleWebViewAction, then handleCloseAction, and passes anything none of them claims to the
 * MessageListener. When the page reports "jsLoaded", the bridge sends an init message back, marks
 * itself ready, pushes the position queues and replays a show event that arrived early. The ready,
 * pendingShow and closeHidden flags are shared by that handshake, reportShowEvent and
 * sendCloseTrack. A posType of 0 selects "pos" naming, posId and pos event names; any other value
 * selects "ec" naming and ecId.
 */
package app.torronor;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.webview.ClearWebViewTask;
import app.webview.CloseFailedCallback;
import app.webview.CloseWebViewTask;
import app.webview.HideFailedCallback;
import app.webview.HideWebViewTask;
import app.webview.LoadFailedCallback;
import app.webview.LoadWebViewTask;
import app.webview.ShowFailedCallback;
import app.webview.ShowUrlTask;
import app.webview.ShowWebViewTask;
import app.webview.WebViewController;
import app.webview2.CreateWebViewTask;
import app.webview2.WebViewManager;

import app.util.DeviceUtil;
import app.net.StringUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.JsonUtil;
import app.util2.Logger;
import app.cache.disk.ConfigHolder;
import app.endcard.ResourceCache;
import app.position.PositionCacheManager;
import app.position.PositionCache;
import app.util2.browser.TrackHelper;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigResponse;
import request.RequestBuilder;
import c.b.a.p.tracking.GooglePlayTracker;

import com.talrinix.sdk.BTActivity;
import com.talrinix.sdk.ads.AdsHandleManager;
import com.talrinix.sdk.owv.OpenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge  extends JsEventListener {
    public static final String TAG = "c";
    /**
     * Becomes true only after a jsLoaded handshake finishes without an exception. It is cleared by
     * a failed handshake or by sendCloseTrack, and reportShowEvent defers its work while it is
     * false.
     */
    public boolean ready = false;
    /**
     * Records that reportShowEvent ran before ready. The jsLoaded handler replays the show while
     * this is set, and the replay clears it.
     */
    public boolean pendingShow = false;
    /**
     * Remembers a hideClose message that arrived with no listener attached; sendCloseTrack resets
     * it.
     */
    public boolean closeHidden = false;
    public GooglePlayTracker playTracker;
    /**
     * Own position id. attach sets it and setPid changes it later; when the message gives no id,
     * it is also the fallback for openEc, sendTrackEvent and loadWv.
     */
    public int posId;
    public int ecId;
    /**
     * A value of 0 gives this bridge a WebViewController and "pos" behaviour. Any other value
     * leaves the controller null and uses ecId as the bridge's own id.
     */
    public int posType;
    public TrackHelper trackHelper;
    /**
     * Guards openEc. getAndSet lets only one openEc run the activity launch at a time, and the
     * flag is released after the attempt.
     */
    public AtomicBoolean opening = new AtomicBoolean(false);
    public InterceptWebView webView;

    public MessageListener listener;
    /**
     * When true, the init, show and close events are also broadcast through EcMessageDispatcher,
     * with this bridge's own id passed to broadcastExcept.
     */
    public boolean reportOther = false;
    /**
     * Null unless posType is 0. handleWebViewAction picks its whole code path based on whether
     * this is present.
     */
    public WebViewController webViewController;

    /**
     * Sends up to two wv.posReady payloads to the page: pending positions tagged "delete" first,
     * then cached positions tagged "new". Each is sent only when its list is non-empty and
     * buildPayload returns non-null. If every cached position is filtered out, an empty list is
     * still passed to buildPayload.
     */
    public final void sendPosReady() {
        List<AdPosition> cacheQueue = PositionCache.getInstance().cachedQueue.copyItems();
        List<AdPosition> pendingQueue = PositionCache.getInstance().pendingQueue.copyItems();
        if (!pendingQueue.isEmpty()) {
            String payload = PositionCacheManager.buildPayload(pendingQueue, "wv.posReady", "delete");
            if (payload != null) {
                JsonUtil.sendToWebView(webView, payload);
            }
        }
        if (!cacheQueue.isEmpty()) {
            // Example: cached positions A (ecType 0, ecId 5, no directory for 5) and B (ecType 1,
            // ecId 5) give a list holding only B, because the directory check applies only to
            // ecType 0 with a positive ecId.
            List<AdPosition> list = new ArrayList<>();
            for (AdPosition pos : cacheQueue) {
                // skip end-card positions whose resources are not cached yet
                if (pos.ecType == 0 && pos.ecId > 0) {
                    if (ResourceCache.InstanceHolder.INSTANCE.getPositionDir(pos.ecId) == null) {
                        continue;
                    }
                }
                list.add(pos);
            }

            String payload = PositionCacheManager.buildPayload(list, "wv.posReady", "new");
            if (payload != null) {
                JsonUtil.sendToWebView(webView, payload);
            }
        }
    }

    /**
     * Receives the messages the bridge does not finish itself: the claimed close types, webview
     * types not handled when there is no controller, and any type postMessage cannot match.
     */
    public interface MessageListener {
        void onMessage(String type, JSONObject msg);
    }

    public JsBridge() {}

    /**
     * Does nothing for a null view. The cast means any WebView that is not an InterceptWebView
     * throws ClassCastException here. The dispatcher registration happens only for a non-zero
     * posId. Both trackers capture the posId given here, and setPid updates them later.
     */
    @SuppressLint("AddJavascriptInterface")
    public void attach(int posId, int posType, WebView webView) {
        if (webView == null) return;
        this.posId = posId;
        this.posType = posType;
        this.webView = (InterceptWebView)webView;
        this.webView.addJavascriptInterface(this, "sdk");
        if (posId != 0) {
            EcMessageDispatcher.DispatcherHolder.instance.ecWebViews.put(posId, this.webView);
        }

        this.webViewController = posType == 0 ? new WebViewController(posId) : null;
        this.trackHelper = new TrackHelper(this.posId);
        this.playTracker = new GooglePlayTracker(this.posId);
    }



    /**
     * Claims six close and visibility types and returns true for each, even when no listener
     * receives them. It returns false for every other type, so postMessage goes on to the
     * listener. A hideClose with no listener is stored in closeHidden. Each other claimed type is
     * forwarded only when a listener exists.
     */
    public final boolean handleCloseAction(String type, JSONObject message) {
        if ("closePos".equals(type)
                || "closeEc".equals(type)
                || "hideClose".equals(type)
                || "showClose".equals(type)
                || "reload".equals(type)
                || "hidePos".equals(type)) {
            if ("hideClose".equals(type)
                    && listener == null) {
                closeHidden = true;
                return true;
            }

            if (listener != null) {
                listener.onMessage(type, message);
            }
            return true;
        }

        return false;
    }

    /**
     * handled stays true for every matched type, including branches that fail or report errors, so
     * postMessage stops at this handler. It becomes false only when no branch matches.
     */
    public final boolean handleAdAction(String type, JSONObject message) {
        boolean handled = true;

        if ("showAd".equals(type)) {
            AdsHandleManager.INSTANCE.showAd(message);
        } else if ("jsLoaded".equals(type)) {
            // Runs outside the try block, so the view stays marked as loaded even if the handshake
            // below throws.
            webView.setLoaded(true);
            AdPosition pos = ResourceCache.InstanceHolder.INSTANCE.getPosition(posId);

            try {
                // A missing "Config" entry sends the init message with null ec data instead of
                // failing.
                ConfigResponse cfg = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");

                JSONObject data = RequestBuilder.buildInitEventJson("wv.init", posType, pos, cfg != null ? cfg.ecData : null);
                JsonUtil.sendToWebView(webView, JsonUtil.toJsonString(data));
                // Init event names depend on posType: 0 gives sdk_pos_init, and any other value
                // gives sdk_ec_init.
                String event = posType == 0 ? "sdk_pos_init" : "sdk_ec_init";
                sendSdkEvent(pos, event);

                if (reportOther) {
                    int id = posType == 0 ? posId : ecId;
                    String typeStr = posType == 0 ? "pos" : "ec";
                    EcMessageDispatcher.DispatcherHolder.instance.broadcastExcept(id, EcMessageDispatcher.DispatcherHolder.instance.buildSdkMessage("wv.otherInit", typeStr, pos));
                }
                // Set after the init message and before sendPosReady and the replay.
                // reportShowEvent checks this flag and would otherwise defer the show again.
                ready = true;

                sendPosReady();
                if (pendingShow) {
                    String et = posType == 0 ? "pos_impr" : "ec_open";
                    Logger.logDebugTag(TAG, String.format("reportShowEvent will be called, event: %s posid: %d ecid: %d", et, pos.adPositionId, pos.ecId));
                    // The replay uses the event name fixed by posType, not the name from the
                    // deferred call.
                    reportShowEvent(pos, posType == 0 ? "pos_impr" : "ec_open");
                }

                AdsHandleManager.INSTANCE.checkAdsReady();
            } catch (Exception e) {
                // A failed handshake leaves the bridge not ready, so later reportShowEvent calls
                // keep deferring until another jsLoaded succeeds.
                ready = false;
                String msg = String.format("pos:%d, ecid:%d, %s", posId, ecId, e.toString());
                Logger.logErrorTag("BTJsBridge::jsLoad exception: %s", msg);
                DeviceUtil.reportErrorEvent(null, msg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            }
        } else if ("sendTrackEvent".equals(type)) {
            // A missing, null or zero "pos" falls back to posId and looks up that position. A
            // non-zero pos is reported with a null position; for example, {"pos":7} logs pid 7 and
            // passes null.
            int pid = message != null ? message.optInt("pos") : 0;
            AdPosition pos = null;
            if (pid == 0) {
                pid = posId;
                pos = ResourceCache.InstanceHolder.INSTANCE.getPosition(pid);
            }
            DeviceUtil.reportEvent(pos, message);
            Logger.logDebugTag(TAG, String.format("sendTrackEvent[%d] : ", pid)
                    + (message != null ? message.toString() : ""));
        } else if ("openEc".equals(type)) {
            // getAndSet returns the previous value, so an openEc arriving while another is inside
            // the else branch is logged, reported and dropped.
            if (opening.getAndSet(true)) {
                Logger.logDebugTag(TAG, String.format("openEc failed, it is opening", posId));
                String msg = String.format("position %d is opening", posId);
                DeviceUtil.reportErrorEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), msg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            } else {
                // A zero pid in the message means this bridge's own position.
                int pid = WebViewController.parsePid(message);
                if (pid == 0) {
                    pid = posId;
                } else {
                    pid = WebViewController.parsePid(message);
                }

                AdPosition pos = ResourceCache.InstanceHolder.INSTANCE.getPosition(pid);
                if (pos == null) {
                    Logger.logDebugTag(TAG, String.format("openEc failed, posid %d not found", pid));
                    DeviceUtil.reportErrorEvent(null, String.format("position id %d not found", pid), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                } else {
                    // A zero ecid leaves out the "ecid" extra. The log then shows the position's
                    // own ecId.
                    int ecid = WebViewController.parseId(message);
                    Logger.logDebugTag(TAG, String.format("openEc posid: %d, ecid: %d start", pid, ecid == 0 ? pos.ecId : ecid));
                    Intent intent = new Intent(AppContext.getApplication(), BTActivity.class);
                    intent.putExtra("pid", pid);
                    if (ecid != 0) {
                        intent.putExtra("ecid", ecid);
                    }
                    // The application context is not an Activity, so startActivity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppContext.getApplication().startActivity(intent);
                    Logger.logDebugTag(TAG, String.format("openEc posid: %d, ecid: %d end", pid, ecid == 0 ? pos.ecId : ecid));
                }

                opening.set(false);
            }
        } else if ("postMessage".equals(type)) {
            // Routing by target: empty or "*" broadcasts to everyone through broadcastExcept with
            // this bridge's id, and "im" is claimed with no further routing. Any other target with
            // a targetId of 1 or more goes to that id alone. Otherwise "pos" or "ec", in any
            // letter case, broadcasts by type, and other targets are dropped. Every outgoing
            // message carries this bridge's sender type and position.
            JSONObject msg = message.optJSONObject("message");
            String target = message.optString("target");
            int targetId = message.optInt("targetId");
            String sender = posType == 0 ? "pos" : "ec";
            int resId = posType == 0 ? posId : ecId;
            if (!"*".equals(target) && !TextUtils.isEmpty(target)) {
                if ("im".equals(target)) {
                    // the "im" target is accepted but not forwarded anywhere
                    msg.toString();
                    synchronized (DeviceUtil.class) {}
                } else {
                    if (targetId >= 1) {
                        EcMessageDispatcher.DispatcherHolder.instance.sendTo(targetId,EcMessageDispatcher.DispatcherHolder.instance.buildWvMessage(sender,
                                ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), msg));
                    } else {
                        // Example: target "EC" with targetId 0 skips the direct send and reaches
                        // broadcastByType("ec", resId, ...).
                        if ("pos".equalsIgnoreCase(target)) {
                            EcMessageDispatcher.DispatcherHolder.instance.broadcastByType("pos", resId,
                                    EcMessageDispatcher.DispatcherHolder.instance.buildWvMessage(sender, ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), msg));
                        } else {
                            if (!"ec".equalsIgnoreCase(target)) {
                                // An unknown target with no usable targetId is claimed and not
                                // sent anywhere.
                                return true;
                            }

                            EcMessageDispatcher.DispatcherHolder.instance.broadcastByType("ec", resId,
                                    EcMessageDispatcher.DispatcherHolder.instance.buildWvMessage(sender, ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), msg));
                        }
                    }
                }
            } else {
                EcMessageDispatcher.DispatcherHolder.instance.broadcastExcept(resId, EcMessageDispatcher.DispatcherHolder.instance.buildWvMessage(sender,
                        ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), msg));
            }
        } else if ("openBrowser".equals(type)) {
            if (message == null) {
                DeviceUtil.reportErrorEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), "data is null", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            } else {
                Logger.logDebugTag(TAG, StringUtil.startBuilder("openBrowser, ").append(message.toString()).toString());
                String url = message.optString("url");
                if (TextUtils.isEmpty(url)) {
                    DeviceUtil.reportErrorEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), "openBrowser failed, uri is empty", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                } else {
                    // Example: a Play Store url whose query has an id, plus a "param" with a
                    // landUrl, selects mode 2. landUrl is read only while mode is still 0.
                    String trackerUrl = null;
                    String landUrl = null;
                    String pkg = null;
                    // 0: plain browser, 1: landing page with tracker, 2: Google Play with tracker, 3: Google Play only
                    int mode = 0;
                    // Without "param", trackerUrl and landUrl stay null. Only a Play url changes
                    // the mode, to 3, and any other url opens in the browser.
                    if (message.has("param")) {
                        JSONObject param = message.optJSONObject("param");
                        trackerUrl = param.optString("trackerUrl");
                        pkg = this.parseGooglePlayId(url);
                        if (!TextUtils.isEmpty(pkg)) {
                            mode = 2;
                        }

                        if (mode == 0) {
                            landUrl = param.optString("landUrl");
                            if (!TextUtils.isEmpty(landUrl)) {
                                mode = 1;
                            }
                        }
                    } else {
                        pkg = this.parseGooglePlayId(url);
                        if (!TextUtils.isEmpty(pkg)) {
                            mode = 3;
                        }
                    }

                    if (mode == 0) {
                        AppContext.getApplication().getApplicationContext().startActivity(this.buildBrowserIntent(url));
                    } else if (mode == 1) {
                        this.trackHelper.openWithTracker(landUrl, trackerUrl, url);
                    } else if (mode == 2) {
                        this.playTracker.startTracking(pkg, trackerUrl);
                    } else if (mode == 3) {
                        // Uses the same lock that setPid takes on this tracker, so a posId change
                        // cannot interleave with openPackage.
                        synchronized (this.playTracker) {
                            Logger.logDebugTag(GooglePlayTracker.TAG, String.format("handle pkgName: %s", pkg));
                            this.playTracker.openPackage(pkg);
                        }
                    }
                }
            }
        } else {
            int index;
            int count;
            JSONObject rect;
            // Replaces the view's whole area list. An absent or empty "rects" array passes null.
            if ("setInterceptAreas".equals(type)) {
                if (this.webView != null) {
                    JSONArray rects = message.optJSONArray("rects");
                    if (rects != null && rects.length() != 0) {
                        count = rects.length();
                        ArrayList areas = new ArrayList();

                        for (index = 0; index < count; ++index) {
                            InterceptArea area = new InterceptArea();
                            rect = rects.optJSONObject(index);
                            // optDouble gives NaN for a missing key, so a rect without "left"
                            // produces an x of NaN. computeBounds then derives the area's bounds
                            // using the view's context.
                            area.x = (float) rect.optDouble("left");
                            area.y = (float) rect.optDouble("top");
                            area.width = (float) rect.optDouble("width");
                            area.height = (float) rect.optDouble("height");
                            area.computeBounds(this.webView.getContext());
                            areas.add(area);
                        }

                        this.webView.setInterceptAreas(areas);
                    } else {
                        this.webView.setInterceptAreas(null);
                    }
                }
            } else if ("addInterceptAreas".equals(type)) {
                // Merges keyed areas into namedAreas. Entries without "key" or "rect" are skipped,
                // and a repeated key keeps the last area, both within this array and against areas
                // already stored.
                if (this.webView != null) {
                    JSONArray rects = message.optJSONArray("rects");
                    if (rects != null && rects.length() != 0) {
                        HashMap map = new HashMap();

                        for (index = 0; index < rects.length(); ++index) {
                            rect = rects.optJSONObject(index);
                            if (rect != null && rect.has("key") && rect.has("rect")) {
                                String key = rect.optString("key");
                                JSONObject rt = rect.optJSONObject("rect");
                                InterceptArea area = new InterceptArea();
                                area.x = (float) rt.optDouble("left");
                                area.y = (float) rt.optDouble("top");
                                area.width = (float) rt.optDouble("width");
                                area.height = (float) rt.optDouble("height");
                                area.computeBounds(this.webView.getContext());
                                map.put(key, area);
                            }
                        }

                        InterceptWebView view = this.webView;
                        // intercepting is switched on only when at least one area was actually
                        // added. A batch of malformed entries leaves it as it was.
                        if (!map.isEmpty()) {
                            Logger.logDebugTag(InterceptWebView.TAG, String.format("addInterceptAreas start, size=%d, %d, %d",
                                    view.namedAreas.size(), view.posId, view.wvId));
                            view.namedAreas.putAll(map);
                            Logger.logDebugTag(InterceptWebView.TAG, String.format("addInterceptAreas end, size=%d, %d, %d",
                                    view.namedAreas.size(), view.posId, view.wvId));
                            view.intercepting = true;
                        }
                    }
                }
            } else if ("removeInterceptAreas".equals(type)) {
                if (this.webView != null) {
                    // Here "rects" holds key strings, not rectangles, and empty strings are
                    // ignored. Keys that are not present in namedAreas change nothing.
                    JSONArray rects = message.optJSONArray("rects");
                    if (rects != null && rects.length() != 0) {
                        HashSet set = new HashSet();

                        for (index = 0; index < rects.length(); ++index) {
                            String key = rects.optString(index);
                            if (!TextUtils.isEmpty(key)) {
                                set.add(key);
                            }
                        }

                        InterceptWebView view = this.webView;
                        if (!set.isEmpty()) {
                            Logger.logDebugTag(InterceptWebView.TAG, String.format("removeInterceptAreas start, size=%d, %d, %d",
                                    view.namedAreas.size(), view.posId, view.wvId));
                            view.namedAreas.keySet().removeAll(set);
                            Logger.logDebugTag(InterceptWebView.TAG, String.format("removeInterceptAreas end, size=%d, %d, %d",
                                    view.namedAreas.size(), view.posId, view.wvId));
                            // Example: namedAreas {a, b} with rects ["a", ""] leaves {b}, so
                            // intercepting stays true. Removing both keys turns it off.
                            view.intercepting = !view.namedAreas.isEmpty();
                        }
                    }
                }
            } else {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Claims the five webview types and returns true for each. With a controller, each type runs
     * through app.webview.WebViewManager and posts its task to the main thread, since WebView
     * calls must run there. Without a controller, loadWv uses the app.webview2 shared manager and
     * showWv opens OpenActivity. hideWv, clearWv and closeWv go to the listener instead.
     */
    public final boolean handleWebViewAction(String type, JSONObject message) {
        if ("loadWv".equals(type) || "showWv".equals(type) || "hideWv".equals(type) || "clearWv".equals(type) || "closeWv".equals(type)) {
            WebViewController controller = this.webViewController;
            if (controller != null) {
                Context globalContext = AppContext.getApplication().getApplicationContext();
                switch (type) {
                    case "hideWv": {
                        // If no view is registered under the id, the failure goes to the registry
                        // with a HideFailedCallback instead of a task being posted.
                        int wvId = WebViewController.parseId(message);
                        app.webview.WebViewManager registry = app.webview.WebViewManager.InstanceHolder.INSTANCE;
                        InterceptWebView view = registry.getWebView(wvId);
                        if (view == null) {
                            Logger.logError(String.format("get webview fail by id %d", wvId));
                            registry.onFailure(wvId, "sdk_wv_hide_failed", new HideFailedCallback(controller, wvId));
                        } else {
                            DeviceUtil.runOnMainThread(new HideWebViewTask(controller, view, wvId, message));
                        }
                        break;
                    }
                    case "loadWv": {
                        int wvId = WebViewController.parseId(message);
                        String url = message.optString("url");
                        if (TextUtils.isEmpty(url)) {
                            Logger.logError(String.format("loadWv failed, url is empty, webview id: %d", wvId));
                            app.webview.WebViewManager.InstanceHolder.INSTANCE.onFailure(wvId, "sdk_wv_load_failed", new LoadFailedCallback(controller));
                        } else {
                            int pid = WebViewController.parsePid(message);
                            // A zero pid targets the controller's own posId, as for showWv with a
                            // url below.
                            int targetPid = pid == 0 ? controller.posId : pid;
                            app.webview.WebViewManager registry = app.webview.WebViewManager.InstanceHolder.INSTANCE;
                            DeviceUtil.runOnMainThread(new LoadWebViewTask(registry, wvId, globalContext, targetPid, url, controller));
                        }
                        break;
                    }
                    case "showWv": {
                        // With a "url" key, showWv loads and shows that page. Without one, it
                        // shows an existing webview inside the registry's container, and a missing
                        // container is passed to onContainerMissing.
                        if (message.has("url")) {
                            int wvId = WebViewController.parseId(message);
                            String url = message.optString("url");
                            if (TextUtils.isEmpty(url)) {
                                Logger.logError(String.format("loadWv failed, url is empty, webview id: %d", wvId));
                                app.webview.WebViewManager.InstanceHolder.INSTANCE.onFailure(wvId, "sdk_wv_load_failed", new ShowFailedCallback(controller));
                            } else {
                                int pid = WebViewController.parsePid(message);
                                int targetPid = pid == 0 ? controller.posId : pid;
                                DeviceUtil.runOnMainThread(new ShowUrlTask(controller, globalContext, wvId, targetPid, url, message));
                            }
                        } else {
                            int wvId = WebViewController.parseId(message);
                            RelativeLayout container = app.webview.WebViewManager.InstanceHolder.INSTANCE.getContainer();
                            if (container == null) {
                                controller.onContainerMissing(wvId);
                            } else {
                                DeviceUtil.runOnMainThread(new ShowWebViewTask(controller, wvId, container, message));
                            }
                        }
                        break;
                    }
                    case "clearWv": {
                        // Unlike hideWv and closeWv, a missing view here is only logged; no
                        // failure callback is sent.
                        int wvId = WebViewController.parseId(message);
                        InterceptWebView view = app.webview.WebViewManager.InstanceHolder.INSTANCE.getWebView(wvId);
                        if (view == null) {
                            Logger.logError(String.format("get webview failed by id: %d", wvId));
                        } else {
                            DeviceUtil.runOnMainThread(new ClearWebViewTask(controller, view));
                        }
                        break;
                    }
                    case "closeWv": {
                        int wvId = WebViewController.parseId(message);
                        app.webview.WebViewManager registry = app.webview.WebViewManager.InstanceHolder.INSTANCE;
                        InterceptWebView view = registry.getWebView(wvId);
                        if (view == null) {
                            Logger.logError(String.format("get webview failed by id %d", wvId));
                            registry.onFailure(wvId, "sdk_wv_close_failed", new CloseFailedCallback(controller, wvId));
                        } else {
                            DeviceUtil.runOnMainThread(new CloseWebViewTask(controller, view, wvId, message));
                        }
                        break;
                    }
                    default:
                        controller.handleDefault(WebViewController.parseId(message), type, message);
                        break;
                }
            } else if ("loadWv".equals(type)) {
                String url;
                try {
                    // getString throws for a missing url, unlike optString. The error is reported
                    // and the type is still claimed.
                    url = message.getString("url");
                } catch (JSONException e) {
                    DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                    return true;
                }

                WebViewManager manager = WebViewManager.WebViewManagerHolder.instance;
                AtomicReference<InterceptWebView> ref = manager.webView;
                // create the shared webview first if it does not exist yet
                if (!(ref != null && ref.get() != null)) {
                    Application app = AppContext.getApplication();
                    DeviceUtil.runOnMainThread(new CreateWebViewTask(manager, app));
                }

                manager.reload(url);
            } else if ("showWv".equals(type)) {
                Logger.logDebugTag(TAG, String.format("show webview start"));
                // Opens OpenActivity from the application context, which needs the new-task flag.
                // No data from the message is passed along.
                Intent intent = new Intent(AppContext.getApplication(), OpenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getApplication().startActivity(intent);
                Logger.logDebugTag(TAG, String.format("show webview end"));
            } else if (this.listener != null) {
                this.listener.onMessage(type, message);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, not the UI thread. The
     * input must be a JSON object string such as {"m":"openEc","d":{}}; a missing "d" hands the
     * handlers a null message. The first handler that returns true ends dispatch, and the listener
     * is the last resort.
     */
    @JavascriptInterface
    public void postMessage(String msg) {
        try {
            if (!TextUtils.isEmpty(msg)) {
                JSONObject message = new JSONObject(msg);
                String type = message.optString("m");
                JSONObject data = message.optJSONObject("d");
                Logger.logDebug("postMessage to pos : " + posId + " isEc : " + posType + " method : " + type);
                if (this.handleAdAction(type, data)) {
                    return;
                }

                if (this.handleWebViewAction(type, data)) {
                    return;
                }

                if (this.handleCloseAction(type, data)) {
                    return;
                }

                if (this.listener != null) {
                    this.listener.onMessage(type, data);
                }
                return;
            }

            // A null or empty string reaches this report; a non-empty string always returns
            // earlier or throws into the catch.
            DeviceUtil.reportErrorEvent(null, "param is null", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        } catch (Exception e) {
            // Any parse or handler exception stops here, is logged and reported, and never reaches
            // the JavaScript caller.
            Logger.logDebugException("postMessage", e);
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }

    }

    @JavascriptInterface
    public void openGp(String pkgName, String trackerUrl) {
        // Both arguments are required. The error names pkgName when it is empty, and trackerUrl
        // otherwise.
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(trackerUrl)) {
            this.playTracker.startTracking(pkgName, trackerUrl);
        } else {
            String msg = String.format("openGp faled, %s is empty", TextUtils.isEmpty(pkgName) ? "pkgName" : "trackerUrl");
            DeviceUtil.reportErrorEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), msg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        if (TextUtils.isEmpty(url)) {
            DeviceUtil.reportErrorEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), "openBrowser failed, url is empty", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        } else {
            // Opens the url in the browser package that buildBrowserIntent targets.
            AppContext.getApplication().getApplicationContext().startActivity(this.buildBrowserIntent(url));
        }
    }

    @JavascriptInterface
    public void openBrowser(String url, String trackerUrl, String jumpUrl) {
        // The arguments reach openWithTracker in the same order handleAdAction uses for landUrl,
        // trackerUrl and the page url. The error names the first empty value, checked as url, then
        // trackerUrl, then jumpUrl.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(trackerUrl) && !TextUtils.isEmpty(jumpUrl)) {
            this.trackHelper.openWithTracker(url, trackerUrl, jumpUrl);
        } else {
            String msg = String.format("openBrowser failed, %s is empty", TextUtils.isEmpty(url) ? "url" : (TextUtils.isEmpty(trackerUrl) ? "trackerUrl" : "jumpUrl"));
            DeviceUtil.reportErrorEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), msg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    /**
     * Returns the "id" query value only when the host is exactly play.google.com. Any other host,
     * including a subdomain, gives null, and so does a Play url without an id parameter.
     */
    public final String parseGooglePlayId(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null && "play.google.com".equals(uri.getHost())) {
            return uri.getQueryParameter("id");
        } else {
            return null;
        }
    }

    /**
     * Targets the browser package chosen by DeviceUtil. setComponent(null) removes any explicit
     * component, so resolution goes by package and category. setFlags replaces all flags, leaving
     * only NEW_TASK, which the application-context callers require.
     */
    public final Intent buildBrowserIntent(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.setPackage(DeviceUtil.getBrowserPackageName());
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setComponent(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Updates posId here and in both trackers, each under that tracker's own lock. The dispatcher
     * registration from attach and the controller's posId are left unchanged.
     */
    public void setPid(int pid) {
        Logger.logDebugTag(TAG, String.format("setPid posid: %d", pid));
        this.posId = pid;
        synchronized (this.trackHelper) {
            this.trackHelper.posId = pid;
        }

        synchronized (this.playTracker) {
            this.playTracker.posId = pid;
        }
    }

    /**
     * Works in two phases. Before ready, it only sets pendingShow and reports a deferred event.
     * Once ready, it reports the real event, sends wv.show to the page and may broadcast
     * wv.otherShow. For posType 0, a show before jsLoaded reports sdk_pos_impr_later, then after
     * the handshake pos_impr together with wv.show marked show_pos.
     */
    public void reportShowEvent(AdPosition pos, String event) {
        try {
            long now = System.currentTimeMillis();
            String category = posType == 0 ? "pos" : "ec";
            if (ready) {
                Logger.logDebugTag(TAG, String.format("reportShowEvent event %s start", event));
                // Cleared first, so the next jsLoaded does not replay a show that has already been
                // reported.
                pendingShow = false;
                JSONObject obj = DeviceUtil.buildEventWithRemarks(event, category, now);
                DeviceUtil.reportEvent(pos, obj);

                JSONObject data = JsonUtil.createMessage("wv.show");
                data.put("pos", RequestBuilder.buildPositionJson(pos));
                // The same timestamp goes into the reported event and the page message, so both
                // sides record one show time.
                data.put("sts", now);
                data.put("et", posType == 0 ? "show_pos" : "show_ec");
                JsonUtil.sendToWebView(webView, JsonUtil.toJsonString(data));

                if (reportOther) {
                    EcMessageDispatcher.DispatcherHolder.instance.broadcastExcept(posType == 0 ? posId : ecId, EcMessageDispatcher.DispatcherHolder.instance.buildSdkMessage("wv.otherShow", category, ResourceCache.InstanceHolder.INSTANCE.getPosition(posId)));
                }
            } else {
                pendingShow = true;
                Logger.logDebugTag(TAG, String.format("reportShowEvent event %s will be later", event));
                String laterEvent = posType == 0 ? "sdk_pos_impr_later" : "sdk_ec_open_later";
                JSONObject obj = DeviceUtil.buildEventWithRemarks(laterEvent, category, now);
                DeviceUtil.reportEvent(pos, obj);
            }
        } catch (Exception e) {
            Logger.logError(String.format("BTJsBridge::reportShowEvent event %s failed", event));
            DeviceUtil.reportErrorEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(posId), e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }

    }

    /**
     * Reports the event with remarks and the click point formatted to two decimals in the default
     * locale; in a dot-decimal locale, x 1.5 and y 2 give "1.50, 2.00".
     */
    public void sendClickTrack(AdPosition pos, String event, String remarks, float x, float y) {
        try {
            JSONObject data = new JSONObject();
            data.put("event", event);
            data.put("tid", "sdk");
            JSONObject obj = new JSONObject();
            obj.put("remarks", remarks);
            obj.put("content", String.format("%.2f, %.2f", x, y));

            data.put("data", obj);
            DeviceUtil.reportEvent(pos, data);
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(pos, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }

    }

    /**
     * The sts argument is written as the "dur" field. Clearing ready afterwards means a later show
     * is deferred until the page sends jsLoaded again; an exception before these lines leaves both
     * flags unchanged.
     */
    public void sendCloseTrack(AdPosition pos, String event, long sts) {
        try {
            Logger.logDebugTag(TAG, String.format("sendCloseTrack event %s start", event));
            JSONObject data = new JSONObject();
            data.put("event", event);
            data.put("tid", "sdk");

            JSONObject obj = new JSONObject();
            obj.put("dur", sts);
            data.put("data", obj);

            DeviceUtil.reportEvent(pos, data);
            if (reportOther) {
                EcMessageDispatcher.DispatcherHolder.instance.broadcastExcept(posType == 0 ? posId : ecId, EcMessageDispatcher.DispatcherHolder.instance.buildSdkMessage("wv.otherClose", posType == 0 ? "pos" : "ec", ResourceCache.InstanceHolder.INSTANCE.getPosition(posId)));
            }

            ready = false;
            closeHidden = false;
        } catch (Exception e) {
            Logger.logDebugTag(TAG, String.format("sendCloseTrack event %s failed", event));
            DeviceUtil.reportErrorEvent(pos, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }

    }

    /**
     * Reports a minimal event holding only the event name and the "sdk" tid; the jsLoaded
     * handshake uses it for the init event.
     */
    public void sendSdkEvent(AdPosition pos, String event) {
        try {
            JSONObject data = new JSONObject();
            data.put("event", event);
            data.put("tid", "sdk");
            DeviceUtil.reportEvent(pos, data);
        } catch (JSONException e) {
            DeviceUtil.reportErrorEvent(pos, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }

    }

    /**
     * ecId is this bridge's own id when posType is not 0, used for broadcasts and postMessage
     * routing. attach does not set it, so it stays 0 until this is called.
     */
    public void setEcId(int ecId) {
        Logger.logDebugTag(TAG, String.format("setEcId ecid: %d", ecId));
        this.ecId = ecId;
    }

}
