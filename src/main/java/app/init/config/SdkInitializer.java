/*
 * Coordinates the config request that comes before SDK init. RequestConfigRunnable checks the app
 * key, permissions and network, then stores the key. It resolves a device id and only then asks
 * BTConfigRequest for the config. A failed check or an exception goes through reportError to
 * ConfigFailTask on the main thread. The static flags, start times and configListener are shared
 * with ConfigSuccessTask and ConfigFailTask, which read them and clear the listener when the
 * request ends.
 */
package app.init.config;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.cache.disk.ConfigHolder;
import app.net.StringUtil;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.Logger;

import com.talrinix.sdk.core.init.BTConfigRequest;
import com.talrinix.sdk.utils.request.network.util.NetworkChecker$NetType;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SdkInitializer {
    public static final String TAG = "e";
    // Config 请求是否完成
    public static AtomicBoolean configSuccess = new AtomicBoolean(false);
    // Config 是否正在加载中
    public static AtomicBoolean configRunning = new AtomicBoolean(false);
    /**
     * Base in milliseconds for the cost logs and the dur field in buildEvent.
     */
    public static long startTime = 0;
    /**
     * Set just before the device id lookup so the receiver can log how long the lookup took.
     */
    public static long deviceIdStartTime = 0;
    public static String appId;
    /**
     * Holds the pending InitContext; the result tasks cast it back and set it to null when done.
     */
    public static ConfigListener configListener;
    public interface ConfigListener {
    }

    // 在主线程回调配置失败
    public static void reportError(String errorMessage) {
        // Failure is posted through runOnMainThread, so the callback does not run on the pool
        // thread.
        DeviceUtil.runOnMainThread(new ConfigFailTask(errorMessage));
    }
    /**
     * Builds {event: tag, tid: "sdk", data: {dur, error}}, with error added only for a non-empty
     * reason. For example, startTime 1000 and now 1450 give dur 450. If JSON building throws, the
     * exception is reported and null is returned.
     */
    public static JSONObject buildEvent(String tag, String reason) {
        try {
            JSONObject object = new JSONObject();
            object.put("event", tag);
            object.put("tid", "sdk");
            JSONObject objectData = new JSONObject();

            objectData.put("dur", System.currentTimeMillis() - startTime);
            if (!TextUtils.isEmpty(reason)) {
                objectData.put("error", reason);
            }
            object.put("data", objectData);
            return object;
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(),
                    CallerInfo.getCallerMethod());
        }
        return null;
    }

    /**
     * The checks run in order: empty app key, then the first missing permission, then an unknown
     * network type. The first check that fails sets the message passed to reportError.
     */
    public static class RequestConfigRunnable implements Runnable {
        public String appKey;

        @Override
        public void run() {
            try {
                String message = null;
                Context context = AppContext.getApplication();
                if (TextUtils.isEmpty(appKey)) {
                    message = "Empty AppKey";
                } else {
                    boolean permisstion = true;
                    for (String permission : AppContext.REQUIRED_PERMISSIONS) {
                        // Below Android M the check counts every permission as granted, and the
                        // loop stops at the first one denied.
                        boolean isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                        if (!isGranted) {
                            permisstion = false;
                            break;
                        }
                    }
                    if (!permisstion) {
                        message = "The required permission is not register on Manifest";
                    } else if (NetworkChecker$NetType.UNKNOWN.getValue() == DeviceUtil.getNetworkType()) {
                        message = "Network is not available,please check network";
                    }
                }
                if (!TextUtils.isEmpty(message)) {
                    reportError(message);
                    return;
                }

                DeviceUtil.fetchInstallReferrer(AppContext.getApplication());// 获取 Referrer
                // 记录appkey
                ConfigHolder.ConfigManagerHolder.instance.put("AppKey", appKey);

                deviceIdStartTime = System.currentTimeMillis();

                Application application = AppContext.getApplication();
                // The config request is sent from this receiver, so it waits for the id lookup
                // whether or not an id was found. An empty id is logged but not cached.
                DeviceIdReceiver receiver = new DeviceIdReceiver() {
                    @Override
                    public void onDeviceId(String deviceId) {
                        // 缓存deviceId
                        if (!TextUtils.isEmpty(deviceId)) {
                            Logger.logDebugTag(TAG, "get device id success, device id: " + deviceId);
                            ConfigHolder.ConfigManagerHolder.instance.put("AdvertisingId", deviceId);

                        } else {
                            Logger.logDebugTag(TAG, "get device id failed");
                        }
                        String deviceIdCost = StringUtil.startBuilder("request config, get did cost: ")
																		.append(System.currentTimeMillis() -
                                                                        deviceIdStartTime)
                                .toString();
                        Logger.logDebugTag(TAG, deviceIdCost);
                        // A fresh callback is set on the shared request object before each
                        // request.
                        BTConfigRequest.INSTANCE.setCallback(new ConfigRequestCallback());
                        BTConfigRequest.INSTANCE.requestConfig(appKey);
                    }
                };
                DeviceUtil.fetchAdvertisingId(application, new DeviceIdWrapper(receiver));

            } catch (Exception e) {
                // The exception detail goes only to the log; the caller gets a generic message.
                String message = StringUtil.startBuilder("RequestConfigRunnable exception, ")
                        .append(e.toString())
                        .toString();
                Logger.logErrorTag(TAG, message);
                reportError("Init Unknown Internal Error");
            }
        }

        /**
         * The task argument is not kept; only the key is stored.
         */
        public RequestConfigRunnable(String key, ConfigRequestTask task) {
            this.appKey = key;
        }
    }
}
