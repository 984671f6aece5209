/*
 * Routes ad show requests to one of two mediation adapters and passes ad availability updates on
 * to registered listeners. init builds a new event relay and both adapters, and it must run before
 * checkAdsReady, showAd or release, because those methods use the adapter fields, which are null
 * until init sets them. The adapters report back through the relay. Ad events become tracking
 * reports, and each availability change goes to every listener in the map.
 */
package com.talrinix.sdk.ads;

import android.content.Context;
import android.text.TextUtils;

import app.util.DeviceUtil;
import app.talrinix.ad.mediation.AdEventCallback;
import app.talrinix.ad.mediation.IronSourceInitializer;
import app.talrinix.ad.mediation.OfferwallAdapter;
import app.talrinix.ad.mediation.RewardedAdAdapter;
import app.util2.CallerInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public enum AdsHandleManager {
     INSTANCE;
     private AdsEventRelay eventRelay;
     private OfferwallAdapter ironSourceAds;
     private RewardedAdAdapter openMediationAds;

     /**
      * Only the keys are used. The value is always 0. The concurrent map lets availability updates
      * iterate over the listeners while listeners are added or removed.
      */
     private final Map<AdEventCallback, Integer> eventListenerMap = new ConcurrentHashMap<>();


     /**
      * Builds {"event": event, "tid": "sdk", "data": {"remarks": data}} and reports it. A JSON
      * failure is reported as an error event instead of being thrown to the adapter.
      */
     private void sendAdTrack(String event, String data) {
          try {
               JSONObject adTrack = new JSONObject();
               adTrack.put("event", event);
               adTrack.put("tid", "sdk");

               JSONObject adData = new JSONObject();
               adData.put("remarks", data);

               adTrack.put("data", adData);
               DeviceUtil.reportEvent(null, adTrack);
          } catch (Exception e) {
               DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
          }
     }

     /**
      * Keys act as a set, so adding a listener twice keeps one entry. A null listener throws,
      * because ConcurrentHashMap rejects null keys. Bridges built before init are kept.
      */
     public void addListener(AdEventCallback eventListener) {
          eventListenerMap.put(eventListener, 0);
     }

     public void checkAdsReady() {
          openMediationAds.reportAvailability();
          ironSourceAds.reportAvailability();
     }

     /**
      * Calling init again replaces the adapters but keeps the registered listeners. The adapters are
      * built even when no IronSource key is given; only IronSource setup is skipped.
      */
     public void init(Context context, String ironSourceAppKey) {
          eventRelay = new AdsEventRelay();

          openMediationAds = new RewardedAdAdapter(eventRelay);
          ironSourceAds = new OfferwallAdapter(eventRelay);

          if (!TextUtils.isEmpty(ironSourceAppKey)) {
               IronSourceInitializer.init(context, ironSourceAppKey);
          }
     }

     /**
      * Only detaches the adapters' listeners. Callbacks registered through addListener stay in the
      * map.
      */
     public void release() {
          openMediationAds.removeListener();
          ironSourceAds.removeListener();
     }

     public void removeListener(AdEventCallback eventListener) {
          eventListenerMap.remove(eventListener);
     }

     /**
      * optString returns "" when adType is missing, so a missing or unrecognised type matches no
      * branch and nothing is shown.
      */
     public void showAd(JSONObject data) {
          String adType = data.optString("adType");
          if ("interstitial".equals(adType) || "video".equals(adType)) {
               openMediationAds.showAd(data);
          } else if ("offerwall".equals(adType)) {
               ironSourceAds.showOfferwall(data);
          }
     }

     /**
      * This is an inner class, so it can reach sendAdTrack and the listener map of the enum
      * instance.
      */
     public class AdsEventRelay implements AdEventCallback {

          @Override
          public void onAdEvent(String event, String data) {
               sendAdTrack(event, data);
          }

          @Override
          public void onAvailabilityChanged(String data) {
               for (AdEventCallback eventListener : eventListenerMap.keySet()) {
                    eventListener.onAvailabilityChanged(data);
               }
          }
     }
}
