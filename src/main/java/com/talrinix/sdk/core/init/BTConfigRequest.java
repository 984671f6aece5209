/*
 * Fetches the SDK's init config from a host and sorts the result into success, success with a
 * cause, or failure. requestConfig passes a ConfigResponseListener to DeviceUtil.requestInit. The
 * listener checks the status code, decodes the body as UTF-8, parses it and picks a cause string,
 * then calls onSuccess. onSuccess caches the config and posts a ConfigSuccessTask to the main
 * thread. Every failure path leads to onError. Both onSuccess and onError act only when
 * setCallback was called with a non-null value before the response arrived.
 */
package com.talrinix.sdk.core.init;

import android.text.TextUtils;

import app.util.DeviceUtil;
import app.init.config.ConfigSuccessTask;
import app.init.config.SdkInitializer;
import app.util2.CallerInfo;
import app.util2.Logger;
import c.b.a.p.encoding.Charsets;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigPositionInfo;
import app.glide.transform.ConfigResponse;
import app.sdk.ads.util.request.http.HttpResponse;
import app.cache.disk.ConfigHolder;

import com.talrinix.sdk.utils.request.network.Request;

import java.util.ArrayList;
import java.util.List;

public enum BTConfigRequest {
     INSTANCE;

     private static final String TAG = BTConfigRequest.class.getSimpleName();

     private ConfigCallback mCallback;

     /**
      * Returns false only when some position needs an endcard (ecType 0 and ecId > 0) and
      * positionInfos is null or empty. For example, one position with ecType 0 and ecId 5 plus
      * empty positionInfos gives false, while ecId 0 gives true. A null or empty adPositions list
      * gives true.
      */
     private static boolean checkEndcard(ConfigResponse config) {
          List<AdPosition> adPositions = config.adPositions;
          if (adPositions != null && !adPositions.isEmpty()) {
               List<Integer> ecIds = new ArrayList<>();
               for (AdPosition adPosition : config.adPositions) {
                    if (adPosition.ecType == 0 && adPosition.ecId > 0) {
                         ecIds.add(adPosition.ecId);
                    }
               }
               if (!ecIds.isEmpty()) {
                    List<ConfigPositionInfo> positionInfos = config.positionInfos;
                    if (positionInfos == null || positionInfos.isEmpty()) {
                         return false;
                    }
               }
          }
          return true;
     }

     /**
      * With no callback set, this method does nothing, so the generic message is neither logged
      * nor reported.
      */
     private void onError(String message) {
          if (mCallback != null) {
               Logger.logErrorTag(SdkInitializer.TAG, "request config failed, error: " + message);
               SdkInitializer.reportError(message);
               DeviceUtil.reportErrorEvent(null, message, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
          }
     }

     /**
      * The config is stored under "Config" even when no callback is set. A null cause means the
      * checks found nothing missing.
      */
     private void onSuccess(ConfigResponse config, String cause) {
          ConfigHolder.ConfigManagerHolder.instance.put("Config", config);
          if (mCallback != null) {
               Logger.logDebugTag(SdkInitializer.TAG, "request config success, cause: " + cause);
               DeviceUtil.runOnMainThread(new ConfigSuccessTask(cause));
          }
     }

     /**
      * This catch only covers exceptions thrown while starting the request. Later failures arrive
      * through ConfigResponseListener.
      */
     public void requestConfig(String host) {
          try {
               Request.RequestListener responseListener = new ConfigResponseListener();
               DeviceUtil.requestInit(host, responseListener);

          } catch (Exception e) {
               onError("Init Unknown Internal Error");
               DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
          }
     }

     public void setCallback(ConfigCallback callback) {
          mCallback = callback;
     }

     public interface ConfigCallback {
     }

     /**
      * An inner class, so it can reach the outer onError and onSuccess of the enum instance.
      */
     public class ConfigResponseListener implements Request.RequestListener {

          public ConfigResponseListener() {

          }

          @Override
          public void onError(String msg) {
               DeviceUtil.reportErrorEvent(null, msg, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());

               Logger.logErrorTag(TAG, "request config error:" + msg);
               // The call must be qualified, because an unqualified onError here would call this
               // listener method again.
               BTConfigRequest.this.onError("Init Server Error");
          }

          @Override
          public void onResponse(HttpResponse response) {
               try {
                    // A status other than 200 returns before the body is read. The finally block
                    // still closes the response.
                    if (response.statusCode != 200) {
                         Logger.logErrorTag(TAG, "request config response code not 200 : " + response.statusCode);
                         BTConfigRequest.this.onError("Init Server Error");
                         return;
                    }
                    byte[] bytes = DeviceUtil.getResponseBody(response);
                    String responseJson = new String(bytes, Charsets.UTF8);

                    if (!TextUtils.isEmpty(responseJson)) {
                         Logger.logDebugTag(TAG, "config response: " + responseJson);
                         // A parse failure is thrown into the catch below and ends as "Init Server
                         // Error".
                         ConfigResponse config = DeviceUtil.parseConfig(responseJson);

                         // The checks run in order and the first match wins. For example, a config
                         // with null adPositions and a null device gets "User was debarred".
                         // Success is still reported even when a cause is set.
                         String cause = null;

                         if (config.adPositions == null) {
                              cause = "User was debarred";
                         } else if (config.device == null || TextUtils.isEmpty(config.device.uuid)) {
                              cause = "UUID empty";
                         } else if (!checkEndcard(config)) {
                              cause = "Resource Config empty";
                         }
                         onSuccess(config, cause);

                    } else {
                         Logger.logErrorTag(TAG, "request config response data is null: " + responseJson);
                         BTConfigRequest.this.onError("Init Server Error");
                    }

               } catch (Exception e) {
                    Logger.logErrorTag(TAG, "request config exception:" + e);
                    BTConfigRequest.this.onError("Init Server Error");
               } finally {
                    // Runs on every path, including the early return and the exception path.
                    DeviceUtil.closeQuietly(response);
               }
          }

     }
}
