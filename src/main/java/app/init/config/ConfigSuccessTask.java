/*
 * Runs when the config request returns, with a null reason on success or a message otherwise. It
 * records the outcome flags and reports a config_success event. If a caller is waiting, it checks
 * that the stored config has ad positions, then starts SdkSetup at most once. It also initializes
 * AdsHandleManager with the caller's context and app key, reports any pending token URL and clears
 * the listener.
 */
package app.init.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talrinix.sdk.ads.AdsHandleManager;

import app.talrinix.ad.InitCallback;
import app.cache.disk.ConfigHolder;
import app.endcard.UrlHolder;
import app.glide.transform.ConfigResponse;
import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.Logger;
import report.ReportHelper;

public final class ConfigSuccessTask implements Runnable {
    public final String reason;
    public ConfigSuccessTask(String errorMessage) {
        this.reason = errorMessage;
    }

    @Override
    public void run() {
        Logger.logDebugTag(SdkInitializer.TAG, String.format("sdk config success, cause: %s, cost: %d", reason,
                System.currentTimeMillis() - SdkInitializer.startTime));
        SdkInitializer.configSuccess.set(TextUtils.isEmpty(reason));
        SdkInitializer.configRunning.set(false);

        DeviceUtil.reportEvent(null, SdkInitializer.buildEvent("config_success", reason));
        if (SdkInitializer.configListener == null) {
            return;
        }

        InitContext initContext = (InitContext) SdkInitializer.configListener;
        InitCallback callback = initContext.callback;
        if (callback != null) {
            // Passes 0 for a null reason and 1 for any non-null reason, an empty one included;
            // only a null reason takes the branch below.
            callback.onConfigSuccess(reason == null ? 0 : 1);
        }
        if (reason == null) {
            //判断adPositions是否有效
            ConfigResponse configResponse = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
            // A missing config, a null position list or an empty one all end in onFailed, and
            // SdkSetup is not started.
            if (null == configResponse || null == configResponse.adPositions
                    || configResponse.adPositions.isEmpty()) {
                if (callback != null) {
                    callback.onFailed("Position Config empty");
                }
            } else {
                // Context and listener are set on SdkSetup before the state checks, so an SDK that
                // is already initialized still reports to this caller.
                Context context = initContext.context;
                InitCallbackAdapter listener = new InitCallbackAdapter(callback);
                SdkSetup.startTime = StartTime.startTime;
                Log.d(SdkSetup.TAG, "start init TalriNix sdk");
                SdkSetup.context = context;
                SdkSetup.listener = listener;
                // If init already finished, the result goes out at once. If an init is running,
                // only the listener is replaced and no second init starts.
                if (SdkSetup.initialized.get()) {
                    SdkSetup.notifyInitResult(null);
                } else if (!SdkSetup.initRunning.get()) {
                    if (SdkSetup.context == null) {
                        SdkSetup.notifyInitResult("Context error");
                        DeviceUtil.reportErrorEvent(null, String.format("sdk init error, %s", "Context error"),
                                CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                    } else {
                        SdkSetup.initRunning.set(true);
                        // WebView debugging is set up on the main thread, and only above API 19.
                        if (Build.VERSION.SDK_INT > 19) {
                            DeviceUtil.runOnMainThread(new WebDebugEnabler());
                        }
                        SdkSetup.startInit();
                    }
                }
            }
        } else {
            // Config返回错误信息
            if (callback != null) {
                callback.onFailed(reason);
            }
        }
        // config 接口返回后进行sdk初始化
        AdsHandleManager.INSTANCE.init(initContext.context, initContext.appKey);
        // 如果currentUrl值有效，上报
        if (!TextUtils.isEmpty(UrlHolder.currentUrl)) {
            // The URL is cleared after reporting so a later success does not report it again.
            ReportHelper.reportToken(UrlHolder.currentUrl);
            UrlHolder.currentUrl = null;
        }
        SdkInitializer.configListener = null;
    }
}
