/*
 * Places a cached end-card WebView, found by end-card id, into a caller's RelativeLayout and acts
 * as the page's message listener. attach must run first. It resolves the ad position, moves the
 * web view out of any previous parent into the container, and registers this object with the
 * TorroNorManager. It then adds a close mark in the top-right corner and starts a stopwatch.
 * Messages from the page arrive in onMessage, which toggles the close mark, ends the session with
 * a close report and reload, or forwards data to the EndcardListener. sendToEc sends messages the
 * other way.
 */
package app.fragment.endcard;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.util.DeviceUtil;

import app.endcard.EndCardManager;
import app.endcard.ResourceCache;

import app.util2.CallerInfo;
import app.util2.CountUpTimer;
import app.util2.JsonUtil;
import app.util2.Logger;

import app.glide.transform.AdPosition;

import app.torronor.EcMessageDispatcher;
import app.torronor.TorroNorManager;

import com.talrinix.sdk.view.DrawCrossMarkView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EndcardView implements TorroNorManager.JsMessageListener {
    public interface EndcardListener {
        void onError(String msg);
        void onMessage(JSONObject msg);
    }

    public static final String TAG = "a";

    public AdPosition adInfo;
    public RelativeLayout container;
    public int posId;
    /**
     * The requested visibility of the close mark. updateCloseVisibility applies this value later,
     * on the container's thread.
     */
    public boolean closeVisible = true;
    /**
     * refresh reloads the page only when this is true.
     */
    public boolean ready;
    public int ecId;
    public EndcardListener listener;
    public DrawCrossMarkView closeMark;

    /**
     * Started at the end of a successful attach and stopped on "closeEc" to get the reported
     * display time.
     */
    public CountUpTimer stopwatch = new CountUpTimer();

    public void attach(int adPos, int ecId, RelativeLayout container, EndcardListener listener) {
        this.container = container;
        this.listener = listener;
        posId = adPos;
        this.ecId = ecId;
        adInfo = ResourceCache.InstanceHolder.INSTANCE.positions.get(adPos);
        // On a missing position the listener gets an error, and nothing is added to the container
        // or registered.
        if (null == adInfo) {
            if(null != this.listener) {
                this.listener.onError("get position failed");
            }
            return;
        }

        TorroNorManager manager = TorroNorManager.ManagerHolder.instance;
        WebView wv = manager.getTorroNor(this.ecId);
        String msg;
        if (null != wv) {
            // A View can have only one parent, and addView throws IllegalStateException for a
            // child that still has one. So the web view is first detached from wherever it was
            // shown before.
            if (null != wv.getParent()) {
                ViewGroup parent = (ViewGroup) wv.getParent();
                parent.removeView(wv);
            }
        }
        if (null == wv) {
            msg = String.format("get endcard webview failed by %d", this.ecId);
            Logger.logErrorTag(TAG, msg);
            if(null != this.listener) {
                this.listener.onError("endcard webview not found");
            }
        } else {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rlp.addRule(RelativeLayout.ALIGN_TOP);
            this.container.addView(wv, rlp);
            manager.setPosId(this.ecId, this.posId);
            Map<Integer, TorroNorManager.JsMessageListener> listeners = manager.messageListeners;
            if (listeners != null) {
                // put replaces any earlier listener for this ecId, so only the most recently
                // attached view receives the page's messages.
                listeners.put(this.ecId, this);
            }

            closeMark = new DrawCrossMarkView(
                    this.container.getContext(),
                    Color.GRAY);
            this.container.addView(closeMark);
            // The mark always starts hidden. If the page already asked to hide it, closeVisible is
            // cleared as well.
            closeMark.setVisibility(View.GONE);
            if(manager.isCloseHidden(this.ecId)) {
                closeVisible = false;
                updateCloseVisibility();
            }

            // The 20 dp size is converted to pixels for the screen, but the 30 margins below are
            // raw pixels.
            float closeSizeDp = 20.0F;
            int closeSizePx = DeviceUtil.dpToPx(this.container.getContext(), closeSizeDp);
            rlp = new RelativeLayout.LayoutParams(closeSizePx, closeSizePx);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.setMargins(30, 30, 30, 30);
            closeMark.setLayoutParams(rlp);

            // The open is reported before the stopwatch starts, so the reported duration runs from
            // this point.
            manager.reportEcShow(adInfo, "ec_open");
            stopwatch.start();
        }
    }

    @Override
    public void onMessage(String action, JSONObject msg) {
        if("closeEc".equals(action)) {
            long timeDiff = stopwatch.stop();
            // The long division truncates before rounding, so a stopwatch reading of 2999 ms is
            // reported as 2 seconds.
            int seconds = Math.round(timeDiff / 1000L);
            TorroNorManager manager = TorroNorManager.ManagerHolder.instance;
            manager.reportEcClose(adInfo, "ec_close", seconds);
            // The web view is released for this ecId and then reloaded with the end card's url
            // under the same id.
            manager.release(ecId);
            EndCardManager endCardManager = EndCardManager.InstanceHolder.instance;
            manager.reloadUrl(ecId, endCardManager.getEndCard(ecId).url);
        } else if ("showClose".equals(action)) {
            closeVisible = true;
            updateCloseVisibility();
        } else if ("hideClose".equals(action)) {
            closeVisible = false;
            updateCloseVisibility();
        } else if(action.equals("org.melrador.yowin") && null != listener) {
            listener.onMessage(msg);
        } else {
            // Unknown actions are reported as error events together with the calling file and
            // method.
            String errMsg = String.format("%s was not support", action);
            DeviceUtil.reportErrorEvent(
                    adInfo,
                    errMsg,
                    CallerInfo.getCallerFile(),
                    CallerInfo.getCallerMethod());
        }
    }

    /**
     * The message action is the given action prefixed with "wv.", so "resize" is sent as
     * "wv.resize", with value under "data". A JSONException from building the message reaches the
     * caller.
     */
    public void sendToEc(String action, JSONObject value) throws JSONException {
        JSONObject msg = JsonUtil.createMessage("wv." + action);
        msg.put("data", value);
        String json = JsonUtil.toJsonString(msg);
        String log = String.format("postMessage to EcId:%d, param:%s", ecId, json);
        Log.d("YowinLog", log);
        EcMessageDispatcher.DispatcherHolder.instance.sendTo(ecId, json);
    }

    /**
     * Reloads the end card's current url into the web view registered for this ecId.
     */
    public void refresh() {
        if(!ready) {
            return;
        }

        TorroNorManager manager = TorroNorManager.ManagerHolder.instance;
        EndCardManager endCardManager = EndCardManager.InstanceHolder.instance;
        manager.reloadUrl(this.ecId, endCardManager.getEndCard(this.ecId).url);
    }

    /**
     * Posting the runnable moves the change onto the container's UI thread, even when a page
     * message arrives on another thread. closeVisible is read when the runnable runs, so the last
     * value set wins. Showing fades alpha from 0 to 1 over 500 ms, and hiding is immediate. Before
     * attach, container is null and nothing happens.
     */
    public final void updateCloseVisibility() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(closeVisible) {
                    if(null != closeMark) {
                        closeMark.setVisibility(View.VISIBLE);
                        ObjectAnimator oa = ObjectAnimator.ofFloat(closeMark, "alpha", 0, 1);
                        oa.setDuration(500);
                        oa.start();
                    }
                } else {
                    if (null != closeMark) {
                        closeMark.setVisibility(View.GONE);
                    }
                }
            }
        };
        if(null != container) {
            container.postDelayed(runnable, 0);
        }
    }
}
