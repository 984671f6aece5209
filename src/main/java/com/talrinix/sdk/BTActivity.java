/*
 * Shows a full-screen end card by taking a cached WebView for the card's id and placing it, with a
 * close cross on top, in a RelativeLayout built in onCreate. The page talks back through
 * onMessage, which closes the card or shows and hides the cross. The closeEnabled flag set there
 * also gates the back key. stateFlags and the count-up timer tie the lifecycle together: onCreate
 * marks the card shown and starts timing, closeEndCard or onDestroy reports the close with elapsed
 * seconds, and onPause and onResume pause the timer and relay wv.pause and wv.resume to the page.
 * System bars are hidden again on create, resume, destroy and focus gain.
 */
package com.talrinix.sdk;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.util.DeviceUtil;
import app.talrinix.ad.BackClickListener;
import app.talrinix.ad.ErrorMap;
import app.talrinix.ad.SdkStartRunnable;
import app.torronor.TorroNorManager;
import app.endcard.EndCardManager;
import app.endcard.ResourceCache;
import app.util2.CallerInfo;
import app.util2.CountUpTimer;
import app.util2.JsonUtil;
import app.util2.Logger;
import app.glide.transform.AdPosition;
import app.window.WindowFlagHandler;
import app.window.WindowFlagManager;

import com.talrinix.sdk.view.DrawCrossMarkView;

import java.util.Map;

import org.json.JSONObject;

public class BTActivity extends Activity implements TorroNorManager.JsMessageListener {
  /**
   * Whether the card may be closed: drives the cross visibility and whether back is honoured;
   * starts true and is changed by showClose/hideClose or by the manager's hidden-close state in
   * onCreate.
   */
  public boolean closeEnabled = true;
  /**
   * posId and ecId copy the ids at create time so onDestroy can log them without going through
   * posInfo.
   */
  public int posId;
  public int ecId;
  /**
   * Position record looked up from ResourceCache by the pid extra; its ecId may be overwritten in
   * onCreate by the ecid extra.
   */
  public AdPosition posInfo;
  public DrawCrossMarkView crossMarkView;
  public RelativeLayout container;

  /**
   * Measures how long the card is on screen; started in onCreate, paused and resumed with the
   * activity, and stopped when a close is reported.
   */
  public CountUpTimer timer = new CountUpTimer();
  // 状态 val 0x0 启动 val 0x01 已展示 val 0x02已关闭
  public int stateFlags = 0;


  @Override
  public void onMessage(String msg, JSONObject data) {
    Logger.logDebugTag("BTActivity", String.format("onReceiveMessage method: %s posid: %d, ecid: %d", msg, posInfo.adPositionId, posInfo.ecId));
    // closeEc closes like the back key but without checking closeEnabled; any other unknown name
    // is reported as an error event instead of being ignored.
    if ("closeEc".equals(msg)) {
      closeEndCard();
      finish();
    }else if ("showClose".equals(msg)) {
      this.closeEnabled = true;
      updateCloseVisibility();
    } else if ("hideClose".equals(msg)) {
      this.closeEnabled = false;
      updateCloseVisibility();
    }else {
      String errorMsg = String.format("%s was not support", msg);
      DeviceUtil.reportErrorEvent(posInfo, errorMsg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
    }
  }

  /**
   * Reports the close with the elapsed time divided by 1000 using integer division, so 4500
   * becomes 4, then sets bit 0x02 so onDestroy does not report the close again; finally the
   * manager is asked to reload the card's WebView with the URL stored for that end card.
   */
  public final void closeEndCard() {
    long time =  timer.stop();
    TorroNorManager.ManagerHolder.instance.reportEcClose(posInfo, "ec_close", Math.round(time / 1000));
    stateFlags = stateFlags | 0x02;
    runOnUiThread(new SdkStartRunnable(this));

    int ecId = posInfo.ecId;
    TorroNorManager.ManagerHolder.instance.reloadUrl(ecId, EndCardManager.InstanceHolder.instance.getEndCard(ecId).url);
  }

  @Override
  public void onBackPressed() {
    Logger.logDebugTag("BTActivity", String.format("onBackPressed posid: %d, ecid: %d, isBackEnable: %s",
      posInfo.adPositionId, posInfo.ecId, closeEnabled ? "true" : "false"));
    // While closeEnabled is false, back does nothing at all, so the page keeps the user on the
    // card until it sends showClose; closeEndCard runs before super so the close is reported
    // before the activity finishes.
    if (closeEnabled) {
      TorroNorManager.ManagerHolder.instance.reportPosEcEvent(posInfo, "sdk_ec_back");
      closeEndCard();
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);  // 一定要先 onCreate 再 requestWindowFeature(Window.FEATURE_NO_TITLE) 最后 setContentView
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);   // 隐藏通知栏，一定要在setContentView之前，否则无效
    container = new RelativeLayout(this);
    setContentView(container);
    // Optional hook: a handler registered with WindowFlagManager may apply its own window
    // settings; without one the settings above stand.
    WindowFlagHandler windowFlagHandler = WindowFlagManager.Holder.INSTANCE.handler;
    if (windowFlagHandler != null) {
      windowFlagHandler.apply(this);
    }

    Intent intent = getIntent();
    // Missing extras default to 0.
    int pid = intent.getIntExtra("pid", 0);
    int ecid = intent.getIntExtra("ecid", 0);
    posId = pid;
    Logger.logDebugTag("BTActivity", String.format("onCreate posid: %d", pid));
    this.posInfo = ResourceCache.InstanceHolder.INSTANCE.getPosition(pid);
    // Without a position record there is nothing to show: the failure is reported as
    // ec_open_failed and the activity finishes before any view or listener is set up.
    if (posInfo == null) {
      String msg = String.format("show endcard failed, position %d not found", pid);
      Logger.logDebugTag("BTActivity", msg);
      JSONObject event = DeviceUtil.buildEvent("ec_open_failed", new ErrorMap(this, msg));
      if (event != null) {
        DeviceUtil.reportEvent(posInfo, event);
      }
      finish();
      hideSystemUi();
      return;
    }
    Logger.logDebugTag("BTActivity", String.format("onCreate posid: %d, ecid: %d", posInfo.adPositionId, posInfo.ecId));
    // The ecid extra replaces the position's end card id only when a WebView is registered for it;
    // otherwise the id already stored on the position is used.
    if (TorroNorManager.ManagerHolder.instance.ecWebViews.get(ecid) != null) {
      this.posInfo.ecId = ecid;
    }
    ecId = posInfo.ecId;
    Logger.logDebugTag("BTActivity", String.format("initView start posid: %d, ecid: %d", posInfo.adPositionId, posInfo.ecId));
    WebView webView = TorroNorManager.ManagerHolder.instance.getTorroNor(posInfo.ecId);
    // The WebView may still be attached to an earlier container, and a View can have only one
    // parent, so it is detached before being added below.
    if (webView != null && webView.getParent() != null) {
      ((ViewGroup) webView.getParent()).removeView(webView);
      Logger.logDebugTag("BTActivity", String.format("initView remote from parent posid: %d. ecid: %d", posInfo.adPositionId, posInfo.ecId));
    }
    if (webView == null) {
      String msg = String.format("open endcard failed, ec webview %d not found", posInfo.ecId);
      Logger.logDebugTag("BTActivity", msg);
      JSONObject event = DeviceUtil.buildEvent("ec_open_failed", new ErrorMap(this, msg));
      if (event != null) {
        DeviceUtil.reportEvent(posInfo, event);
      }
      finish();
      hideSystemUi();
      return;
    }
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT); //加中居中显示
    container.addView(webView, layoutParams);
    System.currentTimeMillis();
    // Binds the card's WebView to this position and registers this activity, keyed by end card id,
    // as the receiver of that page's messages, which is how onMessage gets called.
    TorroNorManager.ManagerHolder.instance.setPosId(posInfo.ecId, posInfo.adPositionId);
    Map<Integer, TorroNorManager.JsMessageListener> messageListeners = TorroNorManager.ManagerHolder.instance.messageListeners;
    if (messageListeners != null) {
      messageListeners.put(posInfo.ecId, this);
    }
    crossMarkView = new DrawCrossMarkView(this, Color.GRAY);
    container.addView(crossMarkView);
    crossMarkView.setOnClickListener(new BackClickListener(this));
    // The cross starts hidden. If the page already asked to hide the close (hideClose),
    // closeEnabled is cleared; otherwise it stays true, so back works while the cross stays hidden.
    crossMarkView.setVisibility(View.GONE);
    // If the manager already records the close as hidden, that state is applied now, since the
    // page may have asked before this activity registered as its listener.
    if (TorroNorManager.ManagerHolder.instance.isCloseHidden(posInfo.ecId)) {
      closeEnabled = false;
      updateCloseVisibility();
    }
    // The cross is a 20 dp square pinned to the top right corner with a 30 px margin on every
    // side.
    int wh = DeviceUtil.dpToPx(this, 20.0F);
    RelativeLayout.LayoutParams closeBtLayout = new RelativeLayout.LayoutParams(wh, wh);
    closeBtLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    closeBtLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    int i = 30;
    closeBtLayout.setMargins(i, i, i, i);
    this.crossMarkView.setLayoutParams(closeBtLayout);

    // Marks the card shown (bit 0x01) and starts timing only after the WebView and cross are in
    // place; onDestroy uses this bit to decide whether a close still needs reporting.
    TorroNorManager.ManagerHolder.instance.reportEcShow(posInfo, "ec_open");
    stateFlags |= 0x01;
    timer.start();
    Logger.logDebugTag("BTActivity", String.format("initView end posid: %d, ecid: %d", posInfo.adPositionId, posInfo.ecId));

    hideSystemUi();
  }

  @Override
  public void onDestroy() {
    TorroNorManager.ManagerHolder.instance.reportPosEcEvent(posInfo, "sdk_ec_detroy");
    // Reports the close only when the card was shown and no close was reported yet: flags 0x01
    // report, 0x03 (closeEndCard already ran) do not, and 0 (create stopped early) do not.
    if ((stateFlags & 0x01) == 0x01 && (stateFlags & 0x02) != 0x02) {
      long time = timer.stop();
      TorroNorManager.ManagerHolder.instance.reportEcClose(posInfo, "ec_close", Math.round(time / 1000));
    }
    Logger.logDebugTag("BTActivity", String.format("onDestroy posid: %d, ecid: %d", posId, ecId));
    super.onDestroy();
      hideSystemUi();

  }

  @Override
  public void onPause() {
      TorroNorManager.ManagerHolder.instance.reportPosEcEvent(posInfo, "sdk_ec_pause");
    Logger.logDebugTag("BTActivity", String.format("onPause posid: %d, ecid: %d", posInfo.adPositionId, posInfo.ecId));
    // Pausing the timer keeps time in the background out of the reported seconds; the page is told
    // through a wv.pause message, and any exception while sending is reported rather than thrown.
    timer.pause();
    try {
      JsonUtil.sendToWebView(TorroNorManager.ManagerHolder.instance.getTorroNor(posInfo.ecId), JsonUtil.toJsonString(JsonUtil.createMessage("wv.pause")));
    } catch (Exception e) {
      DeviceUtil.reportErrorEvent(posInfo, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    TorroNorManager.ManagerHolder.instance.reportPosEcEvent(posInfo, "sdk_ec_resume");
    Logger.logDebugTag("BTActivity", String.format("onResume posid: %d, ecid: %d", posInfo.adPositionId, posInfo.ecId));
    super.onResume();
    // Mirrors onPause: the timer resumes and the page receives wv.resume.
    timer.resume();
    try {
      JsonUtil.sendToWebView(TorroNorManager.ManagerHolder.instance.getTorroNor(posInfo.ecId), JsonUtil.toJsonString(JsonUtil.createMessage("wv.resume")));
    } catch (Exception e) {
      DeviceUtil.reportErrorEvent(posInfo, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
    }
      hideSystemUi();
  }

  /**
   * Sets immersive sticky full-screen flags so status and navigation bars stay hidden and reappear
   * only briefly on a swipe, then logs the resulting flags in hex.
   */
  public final void hideSystemUi() {
    // systemUiVisibilityFlags 取值
    // View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;  全屏且容许从侧面滑动显示状态栏
    // View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; 隐藏导航栏
    // systemUiVisibilityFlags 取值需要放进 setSystemUiVisibility()内部
    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    );
    int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
    Logger.logDebugTag("BTActivity", String.format("setUiFlags::getSystemUiVisibility, %x", systemUiVisibility));
  }

  /**
   * Applies closeEnabled to the cross through a Runnable posted to the container, so the view
   * change runs on the UI thread whatever thread calls this; the flag is read when the Runnable
   * runs, so the last call wins. Showing fades the cross in from transparent over 500 ms, hiding
   * is immediate, and nothing happens before onCreate has built the container.
   */
  public final void updateCloseVisibility() {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (closeEnabled) {
          if (crossMarkView != null) {
            crossMarkView.setVisibility(View.VISIBLE);
            // 创建一个属性动画，改变透明度
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(crossMarkView, "alpha", 0f, 1f);
            alphaAnimator.setDuration(500); // 动画持续时间为500毫秒
            alphaAnimator.start();
          }
        } else {
          if (crossMarkView != null) {
            crossMarkView.setVisibility(View.GONE);
          }
        }

      }
    };

    if (container != null) {
        container.postDelayed(runnable, 0);
    }
  }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Bars revealed while focus was elsewhere, for example behind a dialog, are hidden again
        // each time focus returns.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            Logger.logDebugTag("BTActivity", String.format("onWindowFocusChanged::getSystemUiVisibility, %x",
                    getWindow().getDecorView().getSystemUiVisibility()));
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
