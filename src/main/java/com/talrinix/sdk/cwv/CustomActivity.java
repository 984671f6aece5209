/*
 * Full-screen activity that shows a webview held by WebViewManager, with a close button drawn over
 * it. onCreate takes the webview whose id is in the intent, moves it into a RelativeLayout
 * container, registers itself under that id, and then adds the close button as the last child.
 * Messages from the webview can close, hide or show the activity, or toggle the close button. Back
 * presses remove the child just before the last one until at most one child is left. Lifecycle
 * callbacks send sdk_wv_* events to every managed webview and reapply the same system UI flags.
 */
package com.talrinix.sdk.cwv;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.util.DeviceUtil;
import app.torronor.InterceptWebView;
import app.torronor.TorroNorManager;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.webview.ActivityCleanupTask;
import app.webview.BackClickListener;
import app.webview.HideActivityTask;
import app.webview.ShowActivityTask;
import app.webview.WebViewManager;
import app.window.WindowFlagHandler;
import app.window.WindowFlagManager;

import com.talrinix.sdk.view.DrawCrossMarkView;

import org.json.JSONObject;

public class CustomActivity extends Activity implements TorroNorManager.JsMessageListener {
     public static final String TAG = CustomActivity.class.getSimpleName();

     public RelativeLayout container;

     public DrawCrossMarkView closeButton;

     /**
      * Written by onMessage and onCreate and read when updateCloseButton's posted task runs, so
      * the latest value at that moment wins.
      */
     public boolean closeVisible = true;

     @Override
     public void onMessage(String method, JSONObject json) {
          Logger.logDebugTag(TAG, String.format("onReceiveMessage method: %s", method));

          if ("closeWv".equals(method)) {
               // Finishes only when the container is null or holds at most one child. With more
               // children the message is ignored.
               if (container == null || container.getChildCount() <= 1) {
                    DeviceUtil.runOnMainThread(new ActivityCleanupTask(this));
                    finish();
               }

          } else if ("hideWv".equals(method)) {
               // Hiding inspects views, so it runs directly only on the main thread. Otherwise the
               // work goes through runOnUiThread with a HideActivityTask.
               if (Looper.getMainLooper() == Looper.myLooper()) {
                    hideWhenNoVisibleViews();
               } else {
                    runOnUiThread(new HideActivityTask(this));
               }

          } else if ("showClose".equals(method) || "hideClose".equals(method)) {
               // One assignment handles both messages: true for showClose, false for hideClose.
               closeVisible = "showClose".equals(method);
               updateCloseButton();

          } else if ("showAt".equals(method)) {
               if (Looper.getMainLooper() == Looper.myLooper()) {
                    setVisible(true);
               } else {
                    runOnUiThread(new ShowActivityTask(this));
               }

          } else {
               // An unknown method is only reported as an error event. No exception is thrown and
               // no state changes.
               DeviceUtil.reportErrorEvent(null, String.format("%s was not support", method), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
          }
     }

     public final void notifyAllWebViews(String method) {
          WebViewManager webViewManager = WebViewManager.InstanceHolder.INSTANCE;

          // Null ids are skipped. Each other webview gets the event with a null payload.
          for (Integer id : webViewManager.webViews.keySet()) {
               if (id == null) {
                    continue;
               }
               webViewManager.reportEvent(id, method, null);
          }
     }

     @Override
     public void onBackPressed() {
          Logger.logDebugTag(TAG, "onBackPressed");

          boolean leaving = false;

          // The close button is the last child, so the child before it is the topmost webview.
          // With [wv1, close], wv1 is removed, one child remains and the activity leaves. With
          // [wv1, wv2, close], wv2 is removed and the activity stays.
          if (container.getChildCount() > 1) {
               View existingView = container.getChildAt(container.getChildCount() - 2);

               if (existingView.getVisibility() == View.VISIBLE) {
                    existingView.setVisibility(View.GONE);
               }
               container.removeView(existingView);

               if (existingView instanceof InterceptWebView) {
                    int id = ((InterceptWebView) existingView).getWvId();
                    WebViewManager webViewManager = WebViewManager.InstanceHolder.INSTANCE;

                    // Reported before the destroy, which drops the bridge that gives the position.
                    webViewManager.reportEvent(id, "sdk_wv_close", null);
                    webViewManager.destroyWebView(id);
               }

               if (container.getChildCount() <= 1) {
                    leaving = true;
               }

          } else {
               leaving = true;
          }

          if (leaving) {
               // With the default Activity behaviour this finishes the activity. The back event
               // and cleanup task follow.
               super.onBackPressed();
               notifyAllWebViews("sdk_wv_back");
               DeviceUtil.runOnMainThread(new ActivityCleanupTask(this));
          }
     }

     @Override
     public void onCreate(Bundle savedInstanceState) {
          Logger.logDebugTag(TAG, "onCreate");
          super.onCreate(savedInstanceState);

          // requestWindowFeature must run before setContentView, or Android throws an
          // AndroidRuntimeException.
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          final Window window = getWindow();

          window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


          container = new RelativeLayout(this);
          setContentView(container);


          final WindowFlagHandler windowFlagHandler = WindowFlagManager.Holder.INSTANCE.handler;


          if (windowFlagHandler != null) {
               windowFlagHandler.apply(this);

          }
          // Returning here also skips applyImmersiveFlags. The webview-not-found path below
          // finishes without returning, so it still applies the flags.
          if (!getIntent().hasExtra("id")) {
               finish();
               return;
          }

          int id = getIntent().getIntExtra("id", 0);
          Logger.logDebugTag(TAG, "initView start");

          WebViewManager webViewManager = WebViewManager.InstanceHolder.INSTANCE;
          final InterceptWebView webView = webViewManager.webViews.get(id);

          // A view can have only one parent, and addView would throw IllegalStateException if the
          // webview were still attached elsewhere.
          if (webView != null && webView.getParent() != null) {
               ((ViewGroup) webView.getParent()).removeView(webView);
               Logger.logDebugTag(TAG, String.format("initView remote from parent, webview %d", id));
          }

          if (webView == null) {
               Logger.logDebugTag(TAG, String.format("open endcard failed, ec webview %d not found", id));
               finish();

          } else {
               webViewManager.setContainer(container);

               RelativeLayout.LayoutParams wvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
               wvLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

               webView.setVisibility(View.VISIBLE);
               container.addView(webView, wvLayoutParams);

               // Registers this activity under the webview id, next to the container handed to the
               // manager above.
               webViewManager.listeners.put(id, this);

               // Added after the webview, so the button draws on top and is the last child, which
               // onBackPressed and hideWhenNoVisibleViews rely on.
               closeButton = new DrawCrossMarkView(this, Color.GRAY);
               container.addView(closeButton);

               closeButton.setOnClickListener(new BackClickListener(this));
               closeButton.setVisibility(View.VISIBLE);

               // hideClose
               boolean closeHidden = webViewManager.jsBridges.get(id) != null && webViewManager.jsBridges.get(id).closeHidden;
               if (closeHidden) {
                    closeVisible = false;
                    updateCloseButton();
               }

               //size
               int closeSize = DeviceUtil.dpToPx(this, 40F);
               RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
               closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
               closeLayoutParams.setMargins(30, 30, 30, 30);
               closeButton.setLayoutParams(closeLayoutParams);

               webViewManager.reportEvent(id, "sdk_wv_show", null);
               Logger.logDebugTag(TAG, "initView end");
          }

          applyImmersiveFlags();
     }

     /**
      * Ignores the close button and GONE children. INVISIBLE children still count as visible. For
      * example, [wv GONE, close] hides the activity, while [wv INVISIBLE, close] does not.
      */
     public final void hideWhenNoVisibleViews() {
          boolean allChildViewsHidden = true;
          for (int i = 0; i < container.getChildCount(); i++) {
               View childView = container.getChildAt(i);
               if ((closeButton != null && childView == closeButton) || View.GONE == childView.getVisibility()) {
                    continue;
               }
               allChildViewsHidden = false;
               break;
          }
          if (allChildViewsHidden) {
               setVisible(false);
          }
     }


     /**
      * onWindowFocusChanged writes the same value directly whenever the window gains focus.
      */
     public final void applyImmersiveFlags() {
          getWindow().getDecorView().setSystemUiVisibility(5894);
          Logger.logDebugTag("CustomActivity", String.format("setUiFlags::getSystemUiVisibility, %x", getWindow().getDecorView().getSystemUiVisibility()));
     }

     /**
      * Posting to the container makes the view change run on the UI thread's queue from any caller
      * thread. Even with delay 0, it waits until the current message finishes. With no container,
      * nothing is posted and only the flag keeps the request.
      */
     public final void updateCloseButton() {
          Runnable delayedTask = new Runnable() {
               @Override
               public void run() {
                    if (closeVisible) {
                         if (closeButton != null) {
                              closeButton.setVisibility(View.VISIBLE);
                              // Fades the button in from fully transparent to opaque over 500 ms.
                              ObjectAnimator animator = ObjectAnimator.ofFloat(closeButton, "alpha", 0f, 1f);
                              animator.setDuration(500);
                              animator.start();
                         }
                    } else {
                         if (closeButton != null) {
                              closeButton.setVisibility(View.GONE);
                         }
                    }
               }
          };
          // Schedule the task to run on the message queue
          if (container != null) {
               container.postDelayed(delayedTask, 0);
          }
     }

     @Override
     public void onDestroy() {
          Logger.logDebugTag(TAG, "onDestroy");
          // The destroy event goes out before super.onDestroy tears the activity down.
          notifyAllWebViews("sdk_wv_destroy");
          super.onDestroy();

          applyImmersiveFlags();
     }

     @Override
     public void onPause() {
          Logger.logDebugTag(TAG, "onPause");
          super.onPause();
          notifyAllWebViews("sdk_wv_pause");
     }

     @Override
     public void onResume() {
          Logger.logDebugTag(TAG, "onResume");
          super.onResume();

          notifyAllWebViews("sdk_wv_resume");

          applyImmersiveFlags();
     }

     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
          if (hasFocus) {
               getWindow().getDecorView().setSystemUiVisibility(5894);
               Logger.logDebugTag("CustomActivity", String.format("getSystemUiVisibility, %x", getWindow().getDecorView().getSystemUiVisibility()));
          }
          super.onWindowFocusChanged(hasFocus);
     }

}
