/*
 * Turns on WebView remote debugging, but only when the application context exists and the app is
 * flagged debuggable. ConfigSuccessTask posts it to the main thread before SDK init.
 */
package app.init.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import app.util2.AppContext;
import app.util2.Logger;

public final class WebDebugEnabler implements Runnable {

  @Override
  public void run() {
    Context context = AppContext.getApplication();
    if (context == null
        || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
      return;
    }
    Logger.logDebugTag(SdkSetup.TAG, "webview open debug mode start");
    WebView.setWebContentsDebuggingEnabled(true);
    Logger.logDebugTag(SdkSetup.TAG, "webview open debug mode end");
  }
}
