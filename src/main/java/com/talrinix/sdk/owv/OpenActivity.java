/*
 * Shows a shared web view full screen with a close mark in the top right corner, and reports
 * lifecycle events through WebViewManager. onCreate builds the root layout and calls initView.
 * initView takes the web view from WebViewManager, detaches it from any old parent, adds it,
 * becomes the manager's event listener and starts a duration timer. Page messages close the page
 * or toggle closeEnabled, which both hides the close mark and blocks the back key. Bit 0x01 of
 * stateFlags marks a finished setup, and onDestroy reports shown time only when that bit is set.
 */
package com.talrinix.sdk.owv;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.util.DeviceUtil;

import app.window.WindowFlagHandler;
import app.window.WindowFlagManager;

import app.webview2.BackClickListener;
import app.webview2.CloseWebViewTask;
import app.webview2.WebViewManager;

import app.util2.CallerInfo;
import app.util2.CountUpTimer;
import app.util2.Logger;

import app.torronor.TorroNorManager;
import app.torronor.InterceptWebView;
import app.torronor.JsBridge;

import com.talrinix.sdk.view.DrawCrossMarkView;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class OpenActivity extends Activity implements TorroNorManager.JsMessageListener {
    private static final String TAG = "OpenActivity";
    public RelativeLayout rootLayout;
    /**
     * While false, the close mark is hidden and onBackPressed does nothing until showClose sets it
     * back.
     */
    public boolean closeEnabled = true;

    /**
     * initView sets bit 0x01 once it completes. onDestroy also needs bit 0x02 clear before it
     * reports a close.
     */
    public int stateFlags = 0;

    public DrawCrossMarkView crossMarkView;

    /**
     * Started in initView, paused and resumed with the activity, and stopped in onDestroy for the
     * close event.
     */
    public CountUpTimer durationTimer = new CountUpTimer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebugTag(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rootLayout = new RelativeLayout(this);
        setContentView(rootLayout);
        // When no global handler is set, the window keeps only the flags set above.
        WindowFlagHandler windowFlagHandler = WindowFlagManager.Holder.INSTANCE.handler;
        if (windowFlagHandler != null) {
            windowFlagHandler.apply(this);
        }
        // Initialize the view
        initView();
    }

    private void initView() {
        Logger.logDebugTag(TAG, "initView start");

        WebViewManager webViewManager = WebViewManager.WebViewManagerHolder.instance;
        AtomicReference<InterceptWebView> webViewRef = webViewManager.webView;
        InterceptWebView webView = webViewRef == null ? null : webViewRef.get();
        // The web view lives in WebViewManager and may still sit in an earlier layout. A view can
        // have only one parent, so addView below would throw without this removal.
        if (webView != null && webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        // Finishing here leaves stateFlags at 0, so onDestroy sends no close event.
        if (webView == null) {
            Logger.logDebugTag(TAG, "init OpenActivity failed, webview not found");
            DeviceUtil.reportErrorEvent(null, "init OpenActivity failed, webview not found", CallerInfo.getCallerFile(),
                    CallerInfo.getCallerMethod());
            finish();
            return;
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(webView, lp);
        // A new AtomicReference replaces the manager's earlier one instead of updating it in
        // place.
        webViewManager.eventListener = new AtomicReference<>(this);

        crossMarkView = new DrawCrossMarkView(this, Color.GRAY);
        rootLayout.addView(crossMarkView);
        crossMarkView.setOnClickListener(new BackClickListener(this));
        crossMarkView.setVisibility(View.VISIBLE);

        AtomicReference<JsBridge> jsBridgeRef = webViewManager.jsBridge;
        // If the bridge already holds closeHidden, the mark starts hidden and back is blocked from
        // the first frame.
        if (jsBridgeRef != null && jsBridgeRef.get() != null) {
            boolean closeHidden = jsBridgeRef.get().closeHidden;
            if (closeHidden) {
                closeEnabled = false;
                updateCloseButton();
            }
        }

        // The margin is 30 raw pixels, while the 40dp size scales with screen density.
        int margin = 30;
        int crossMarkViewSize = DeviceUtil.dpToPx(this, 40.0F);
        RelativeLayout.LayoutParams lbLp = new RelativeLayout.LayoutParams(crossMarkViewSize, crossMarkViewSize);
        lbLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lbLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lbLp.setMargins(margin, margin, margin, margin);
        crossMarkView.setLayoutParams(lbLp);

        webViewManager.reportEvent("sdk_wv_show", 0L);
        durationTimer.start();

        // Set last, so a setup that ends early never leads onDestroy to report a close.
        stateFlags |= 0x01;

        Logger.logDebugTag(TAG, "initView end");
    }

    @Override
    public void onBackPressed() {
        Logger.logDebugTag(TAG, String.format("onBackPressed, isBackEnable:%s", Boolean.toString(closeEnabled)));
        // While closeEnabled is false, back is swallowed entirely and the page stays open.
        if (closeEnabled) {
            WebViewManager webViewManager = WebViewManager.WebViewManagerHolder.instance;
            webViewManager.reportEvent("sdk_wv_back", 0L);
            // The close task is queued on the UI thread, and then the default back handling
            // finishes the activity.
            runOnUiThread(new CloseWebViewTask(this));
            super.onBackPressed();
        }
    }

    /**
     * Posting through rootLayout with zero delay runs the change on the UI thread after current
     * work, whichever thread calls this. Before rootLayout exists, nothing happens. Showing fades
     * the mark in from transparent over 500 ms; hiding sets it GONE at once.
     */
    public final void updateCloseButton() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // closeEnabled is read when the runnable runs, not when it is posted. So showClose
                // quickly followed by hideClose leaves the mark GONE.
                if (closeEnabled) {
                    if (crossMarkView != null) {
                        crossMarkView.setVisibility(View.VISIBLE);
                        ObjectAnimator animator = ObjectAnimator.ofFloat(crossMarkView, "alpha", 0f, 1f);
                        animator.setDuration(500);
                        animator.start();
                    }
                } else {
                    if (crossMarkView != null) {
                        crossMarkView.setVisibility(View.GONE);
                    }
                }
            }
        };
        if (rootLayout != null) {
            rootLayout.postDelayed(runnable, 0);
        }
    }

    @Override
    public void onMessage(String method, JSONObject data) {
        Logger.logDebugTag(TAG, String.format("onReceiveMessage method: %s", method));
        if ("closeWv".equals(method)) {
            runOnUiThread(new CloseWebViewTask(this));
            finish();
        } else if ("showClose".equals(method)) {
            closeEnabled = true;
            updateCloseButton();
        } else if ("hideClose".equals(method)) {
            closeEnabled = false;
            updateCloseButton();
        } else {
            // Unknown methods are only reported; the page stays open.
            DeviceUtil.reportErrorEvent(null, String.format("%s was not support", method), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    @Override
    public void onDestroy() {
        if ((stateFlags & 0x01) == 1) {
            if ((stateFlags & 0x02) != 2) {
                // The stopped time is divided by 1000 in long arithmetic, which truncates before
                // Math.round sees it. For example, 12999 becomes 12.
                long time = durationTimer.stop();
                WebViewManager webViewManager = WebViewManager.WebViewManagerHolder.instance;
                webViewManager.reportEvent("sdk_wv_close", Math.round(time / 1000L));
            }
        }

        Logger.logDebugTag(TAG, "onDestroy");
        WebViewManager webViewManager = WebViewManager.WebViewManagerHolder.instance;
        webViewManager.reportEvent("sdk_wv_destroy", 0L);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        WebViewManager webViewManager = WebViewManager.WebViewManagerHolder.instance;
        webViewManager.reportEvent("sdk_wv_pause", 0L);
        Logger.logDebugTag(TAG, "onPause");
        durationTimer.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        WebViewManager webViewManager = WebViewManager.WebViewManagerHolder.instance;
        webViewManager.reportEvent("sdk_wv_resume", 0L);
        Logger.logDebugTag(TAG, "onResume");
        durationTimer.resume();
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Set again each time focus returns, not once at creation.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
