/*
 * One ad position rendered in a web view, shown either in a close-button dialog (adType 1) or
 * embedded in an activity's layout. The constructor looks up the AdPosition in ResourceCache,
 * builds the web view and JsBridge on the main thread and registers itself under its id. Page
 * messages reach onMessage and close, reload or hide the position or toggle its close button.
 * canDisplay checks that the position, its source file and any end card are ready. Dialog and
 * attach callbacks report shows and closes to the listener's manager, and a dismissed dialog
 * reloads the content so the next show finds it ready.
 */
package app.endcard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DeviceUtil;
import app.talrinix.ad.AdManager;
import app.talrinix.ad.PositionListener;
import app.talrinix.ad.PositionLoadListener;
import ui.dialog.CloseDialog;
import ui.dialog.CloseButtonAnimator;
import app.position.PositionCache;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigPositionInfo;
import app.cache.disk.HttpCacheUtils;
import app.torronor.InterceptWebView;
import app.torronor.JsBridge;
import app.window.WindowFlagManager;

public class PositionImpl implements JsBridge.MessageListener, DialogInterface.OnDismissListener, View.OnAttachStateChangeListener, DialogInterface.OnShowListener {
    static final String TAG = "BTPositionImp";
    /**
     * Assigned inside a main-thread runnable, so it is null until that runs, and stays null when
     * the position id is not found.
     */
    public InterceptWebView webView;
    public JsBridge bridge;
    public CloseDialog dialog;
    public PositionListener listener;
    /**
     * Set by the load, reload and icon runnables and cleared on dismiss; ShowDialogRunnable loads
     * content only while it is false.
     */
    public AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Set when a dialog is shown; onDismiss turns it into a display time in seconds.
     */
    public long showTime = 0;
    /**
     * Tracks window attachment for embedded positions; hidePos uses it when adType is not 1.
     */
    public AtomicBoolean attached = new AtomicBoolean(false);
    public int posId;
    public AdPosition position;

    public PositionImpl(Context context, int posId) {
        this.posId = posId;
        Logger.logDebugTag(TAG, String.format("create position, posid:%d ", posId));
        ResourceCache resourceCache = ResourceCache.InstanceHolder.INSTANCE;
        // Null when posId is not in the cache; the error branch below covers that.
        this.position = resourceCache.positions.get(posId);
        if (this.position != null) {
            // Building the view is posted to the main thread, so webView and bridge may still be
            // null right after the constructor returns.
            DeviceUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof Activity) {
                        WindowFlagManager.Holder.INSTANCE.applyFlags((Activity) context);
                    }
                    // The web view gets the application context; the passed Activity is used only
                    // for the window flags.
                    webView = new InterceptWebView(context.getApplicationContext());
                    webView.setPosId(posId);
                    webView.setType("pos");
                    webView.setListener(new ClickListener());
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    bridge = new JsBridge();
                    bridge.reportOther = true;
                    bridge.attach(posId, 0, webView);
                    // Routes page messages from the bridge to onMessage.
                    bridge.listener = PositionImpl.this;
                }
            });
        } else {
            DeviceUtil.reportErrorEvent(null, String.format("create BTPositionImp failed, position id %d not found", this.posId), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
        // Registered even when the position is missing, and replaces any earlier instance with the
        // same id.
        resourceCache.positionImpls.put(posId, this);
    }

    /**
     * Needs non-null bridge, position and webView; callers run it on the main thread.
     */
    public static void loadContent(PositionImpl positionImpl) {
        positionImpl.bridge.sendSdkEvent(positionImpl.position, "sdk_pos_load_start");
        boolean result = false;
        // extraI is the MIME type: for "text/html", extraH is markup loaded against sourceName as
        // base URL; for "application/zip", extraH is a URL to load; any other type loads nothing
        // and reports is_success "false".
        if ("text/html".equalsIgnoreCase(positionImpl.position.extraI)) {
            positionImpl.webView.loadDataWithBaseURL(positionImpl.position.sourceName, positionImpl.position.extraH, "text/html", "utf-8", null);
            result = true;
        } else if ("application/zip".equalsIgnoreCase(positionImpl.position.extraI)) {
            positionImpl.webView.loadUrl(positionImpl.position.extraH);
            result = true;
        }
        AdPosition position = positionImpl.position;
        try {
            JSONObject eventJson = new JSONObject();
            eventJson.put("event", "sdk_pos_load_end");
            eventJson.put("tid", "sdk");
            JSONObject dataJson = new JSONObject();
            dataJson.put("is_success", "" + result);
            eventJson.put("data", dataJson);
            DeviceUtil.reportEvent(position, eventJson);
        } catch (JSONException e) {
            DeviceUtil.reportErrorEvent(position, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    @Override
    public void onMessage(String method, JSONObject ignore) {
        // Dismissing triggers onDismiss, which reports the close and reloads the content.
        if ("closePos".equals(method)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } else if ("showClose".equals(method)) {
            if (dialog != null && dialog.isShowing()) {
                // Posting through closeLayout runs the change on the UI thread.
                CloseButtonAnimator visibilityRunnable = new CloseButtonAnimator(dialog, View.VISIBLE);
                RelativeLayout closeLayout = dialog.container;
                if (closeLayout != null) {
                    closeLayout.postDelayed(visibilityRunnable, 0L);
                }
            }
        } else if ("hideClose".equals(method)) {
            if (dialog != null && dialog.isShowing()) {
                CloseButtonAnimator visibilityRunnable = new CloseButtonAnimator(dialog, View.GONE);
                RelativeLayout closeLayout = dialog.container;
                if (closeLayout != null) {
                    closeLayout.postDelayed(visibilityRunnable, 0L);
                }
            }
        } else if ("reload".equals(method)) {
            // A reload before the web view exists, or with no position, is logged and reported,
            // and nothing is loaded.
            if (webView == null || position == null) {
                Logger.logDebugTag(TAG, String.format("reload failed, webview or position is null, posid:%d", posId));
                DeviceUtil.reportErrorEvent(position, "loadRes failed, webView or position is null", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                return;
            }
            // Reloading touches the WebView, so it is posted to the main thread.
            DeviceUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebugTag(TAG, String.format("reload start, posid: %d", posId));
                    loadContent(PositionImpl.this);
                    webView.clearHistory();
                    Logger.logDebugTag(TAG, String.format("reload end, posid: %d", posId));
                }
            });
        } else if ("hidePos".equals(method)) {
            Logger.logDebugTag(TAG, String.format("hide position start, posid: %d", posId));
            if (position != null) {
                boolean displaying = false;
                if (webView != null) {
                    // A dialog position counts as displayed while its dialog shows; any other type
                    // counts while its view is attached, for example adType 0 with a detached view
                    // hides nothing.
                    displaying = position.adType == 1 ? dialog != null && dialog.isShowing() : attached.get();
                }
                if (displaying) {
                    DeviceUtil.runOnMainThread(new HideRunnable(this));
                }
            }
            Logger.logDebugTag(TAG, String.format("hide position end, posid: %d", posId));
        } else {
            Logger.logDebugTag(TAG, String.format("dose not support method %s, posid: %d", method, posId));
        }
    }

    /**
     * The reason for a refusal goes into result[0], so callers pass an array of at least one slot;
     * on success result[0] is left untouched.
     */
    public boolean canDisplay(String[] result) {
        String message;
        if (position == null) {
            result[0] = "position not found";
            message = "BTPositionImp::canDisplay %s, positionId: %d";
            Logger.logError(String.format(message, result[0], posId));
            return false;
        }
        if (webView == null) {
            result[0] = "position not ready";
            message = "BTPositionImp::canDisplay %s, positionId: %d";
            Logger.logError(String.format(message, result[0], posId));
            return false;
        }
        // Only dialog positions are refused while already showing; embedded ones may be shown
        // again.
        if (position.adType == 1 && dialog != null && dialog.isShowing()) {
            result[0] = "position dialog is showing";
            message = "BTPositionImp::canDisplay %s, positionId: %d";
            Logger.logDebug(String.format(message, result[0], posId));
            return false;
        }

        AdPosition checked = position;
        boolean ready = false;
        if (checked == null) {
            result[0] = "position not found";
        } else {
            String fileUrl = checked.extraH;
            if (TextUtils.isEmpty(fileUrl)) {
                result[0] = "position file url is invalid";
                Logger.logError(String.format("PosManager::canDisplay %s, positionId: %d", result[0], checked.adPositionId));
            } else if ("application/zip".equalsIgnoreCase(checked.extraI) && !HttpCacheUtils.fileExists(fileUrl.substring(7))) {
                result[0] = String.format("%s is not exist", fileUrl.substring(7));
                Logger.logDebug(String.format("PosManager::canDisplay %s, positionId: %d", result[0], checked.adPositionId));
            } else {
                // 需要结束页时检查结束页文件是否就绪
                if (checked.ecType == 0) {
                    // The end-card check runs only when ecType is 0 and ecId is positive; for ecId
                    // 5, endCards must hold id 5 with a non-empty url whose file exists.
                    int ecId = checked.ecId;
                    if (ecId > 0) {
                        ConfigPositionInfo endCard = EndCardManager.InstanceHolder.instance.endCards.get(ecId);
                        if (endCard == null) {
                            result[0] = String.format("get endCard by id %d failed", ecId);
                            Logger.logDebugTag("AssetsManager::isEndCardReady", result[0]);
                            return false;
                        }
                        String endCardUrl = endCard.url;
                        if (TextUtils.isEmpty(endCardUrl)) {
                            result[0] = String.format("get file path from endCard %d failed", ecId);
                            Logger.logDebugTag("AssetsManager::isEndCardReady", result[0]);
                            return false;
                        }
                        if (!HttpCacheUtils.fileExists(endCardUrl.substring(7))) {
                            result[0] = String.format("%s is not exist", endCardUrl.substring(7));
                            Logger.logDebugTag("AssetsManager::isEndCardReady", result[0]);
                            return false;
                        }
                    }
                }
                ready = true;
            }
        }
        return ready;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.logDebugTag(TAG, String.format("dismiss dialog, posid: %d", posId));
        if (bridge != null) {
            // Whole seconds since showTime; 12,500 ms gives 12.
            bridge.sendCloseTrack(position, "pos_close", (System.currentTimeMillis() - showTime) / 1000L);
        }
        if (listener != null) {
            PositionLoadListener loadListener = (PositionLoadListener) listener;
            Log.d(AdManager.TAG, String.format("position %d was closed", posId));
            // Marks the manager CLOSED; the cast needs a PositionLoadListener as listener.
            loadListener.manager.state.set(AdManager.AdState.CLOSED);
        }
        // Cleared and then set again by ReloadRunnable, so the next show reuses the freshly loaded
        // page.
        loaded.set(false);
        if (webView != null) {
            // ReloadRunnable detaches the web view from the dismissed dialog before reloading it.
            DeviceUtil.runOnMainThread(new ReloadRunnable(this));
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Logger.logDebugTag(TAG, String.format("show dialog, posid: %d", posId));
        if (listener != null) {
            ((PositionLoadListener) listener).onShowed(posId);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Embedded positions report their show here, as dialog positions do in onShow.
        attached.set(true);
        if (listener != null) {
            ((PositionLoadListener) listener).onShowed(posId);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        attached.set(false);
    }

    public class ClickListener implements InterceptWebView.InterceptListener {
        @Override
        public void onIntercept(String url, float x, float y) {
            // Clicks are attributed to the position that PositionCache maps the URL to; when the
            // URL is unmapped or its id isn't cached, this position is used.
            AdPosition realPosition = position;
            Integer id = PositionCache.getInstance().keyToPositionId.get(url);
            if (id != null) {
                realPosition = ResourceCache.InstanceHolder.INSTANCE.getPosition(id);
                if (realPosition == null) {
                    realPosition = position;
                }
            }
            bridge.sendClickTrack(realPosition, "sdk_pos_click", url, x, y);
        }
    }
}
