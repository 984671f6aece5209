/*
 * Connects the IronSource offerwall to an AdEventCallback. The constructor checks that the needed
 * IronSource classes exist, and only then enables the adapter, turns on client-side callbacks,
 * sets the user ID and registers an inner listener. Availability checks, show requests and SDK
 * callbacks all come out as onAdEvent calls with an "offerwall" key, plus an availability JSON
 * when the offerwall is ready. Errors in these paths are reported as error events rather than
 * thrown.
 */
package app.talrinix.ad.mediation;

import android.text.TextUtils;

import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.JsonUtil;
import app.util2.Logger;
import app.cache.disk.ConfigHolder;
import app.glide.transform.ConfigResponse;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferwallAdapter {
    public static final String TAG = "b";
    public OfferwallCallbackImpl listener;
    /**
     * Stays false when a class check fails, which makes reportAvailability, showOfferwall and
     * removeListener return at once.
     */
    public boolean enabled = false;
    public AdEventCallback callback;

    public OfferwallAdapter(AdEventCallback callback) {
        new HashMap<String, String>() {
            {
                this.put("sceneName", "");
            }
        };
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource");
            Class.forName("com.ironsource.mediationsdk.sdk.OfferwallListener");
            Class.forName("com.ironsource.mediationsdk.logger.IronSourceError");
        } catch (ClassNotFoundException e) {
            Logger.logDebugTag(TAG, "addAdListener, exception: " + e.toString());
            return;
        }
        this.callback = callback;
        this.enabled = true;
        this.listener = new OfferwallCallbackImpl();
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

        // Both values are read by key from the shared ConfigHolder singleton; each cast assumes
        // the type stored under that key.
        String advertisingId = (String) ConfigHolder.ConfigManagerHolder.instance.get("AdvertisingId");
        ConfigResponse rsp = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        // The advertising ID is used as the user ID unless a config with device info exists. In
        // that case device.uuid wins, even when it is null.
        String userId = advertisingId;
        if (rsp != null && rsp.device != null) {
            userId = rsp.device.uuid;
        }
        IronSource.setUserId(userId);
        IronSource.setOfferwallListener(this.listener);
    }

    public void reportAvailability() {
        if (!this.enabled) {
            return;
        }
        try {
            // Only an available offerwall produces the availability JSON. ad_ready is emitted in
            // both cases, with the ready flag folded into its key.
            boolean ready = false;
            if (IronSource.isOfferwallAvailable()) {
                JSONObject json = JsonUtil.createMessage("ad.availabilityChanged");
                json.put("adType", "offerwall");
                json.put("ready", true);
                String jsonAvailable = JsonUtil.toJsonString(json);
                ready = true;
                if (this.callback != null) {
                    this.callback.onAvailabilityChanged(jsonAvailable);
                }
            }
            String adKey = DeviceUtil.buildBooleanKey("offerwall", ready);
            if (this.callback != null) {
                this.callback.onAdEvent("ad_ready", adKey);
            }
        } catch (JSONException e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    public void showOfferwall(JSONObject params) {
        if (!this.enabled) {
            return;
        }
        try {
            // adType 取值 { video, interstitial, offerwall }
            String adType = params.optString("adType");
            String adSceneName = params.optString("sceneName");
            String placementName = params.optString("placementName");
            if ("offerwall".equals(adType)) {
                // An empty scene clears custom params set by an earlier show, so an old sceneName
                // is not reused.
                if (TextUtils.isEmpty(adSceneName)) {
                    SupersonicConfig.getConfigObj().setOfferwallCustomParams(null);
                    adSceneName = "";
                } else {
                    String finalAdSceneName = adSceneName;
                    SupersonicConfig.getConfigObj().setOfferwallCustomParams(new HashMap<String, String>() {
                        {
                            this.put("sceneName", finalAdSceneName);
                        }
                    });
                }
                if (TextUtils.isEmpty(placementName)) {
                    IronSource.showOfferwall();
                } else {
                    IronSource.showOfferwall(placementName);
                    // With a placement, the key name joins scene and placement: scene "s1" with
                    // placement "p2" gives "s1_p2", and no scene gives just "p2".
                    adSceneName = !TextUtils.isEmpty(adSceneName) ? String.format("%s_%s", adSceneName, placementName) : placementName;
                }
                // Emitted right after the show request, whether or not the offerwall opens;
                // opening arrives separately as ad_showed from the listener.
                String adKey = DeviceUtil.joinWithUnderscore("offerwall", adSceneName);
                if (this.callback != null) {
                    this.callback.onAdEvent("sdk_show_ad", adKey);
                }
            } else {
                DeviceUtil.reportErrorEvent(null, String.format("adtype %s dose not support", adType), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            }
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    public void removeListener() {
        if (!this.enabled) {
            return;
        }
        IronSource.removeOfferwallListener();
    }

    /**
     * Used by the inner listener; events are dropped while no callback is set.
     */
    private void sendAdEvent(String event, String adKey) {
        if (this.callback != null) {
            this.callback.onAdEvent(event, adKey);
        }
    }

    /**
     * Availability goes the reportAvailability way; every other callback becomes an ad event with
     * an "offerwall" key.
     */
    public class OfferwallCallbackImpl implements OfferwallListener {
        /**
         * Ignores the flag and re-queries through reportAvailability, so the reported state is
         * whatever isOfferwallAvailable returns at that moment.
         */
        @Override
        public void onOfferwallAvailable(boolean isAvailable) {
            reportAvailability();
        }

        @Override
        public void onOfferwallOpened() {
            sendAdEvent("ad_showed", "offerwall");
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError error) {
            sendAdEvent("ad_show_failed", DeviceUtil.joinWithUnderscore("offerwall", error.getErrorMessage()));
        }

        /**
         * The credits for this award become the key suffix, so 50 gives "offerwall" joined with
         * "50". totalCredits and the flag are not forwarded, and true is returned on every call.
         */
        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            sendAdEvent("ad_credited", DeviceUtil.joinWithUnderscore("offerwall", String.valueOf(credits)));
            return true;
        }

        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError error) {
            sendAdEvent("ad_credits_failed", DeviceUtil.joinWithUnderscore("offerwall", error.getErrorMessage()));
        }

        @Override
        public void onOfferwallClosed() {
            sendAdEvent("ad_closed", "offerwall");
        }
    }
}
