/*
 * Connects OpenMediation rewarded video and interstitial ads to an AdEventCallback, in the same
 * way as the offerwall adapter. The constructor checks the needed classes and, only when all are
 * present, enables the adapter and registers one listener per ad format with the SDK.
 * reportAvailability, showAd and both listeners turn SDK state and callbacks into onAdEvent calls
 * whose keys start with "video" or "interstitial", plus availability JSON for ready formats.
 * removeListener undoes the registration, and exceptions in these paths are reported as error
 * events.
 */
package app.talrinix.ad.mediation;

import android.text.TextUtils;

import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.JsonUtil;
import app.util2.Logger;

import com.openmediation.sdk.interstitial.InterstitialAd;
import com.openmediation.sdk.interstitial.InterstitialAdListener;
import com.openmediation.sdk.video.RewardedVideoAd;
import com.openmediation.sdk.video.RewardedVideoListener;
import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

import org.json.JSONObject;

public class RewardedAdAdapter {
    public static final String tag = "d";
    public RewardedListenerImpl rewardedListener;
    public InterstitialListenerImpl interstitialListener;
    /**
     * False after a failed class check; every public method then returns without touching the SDK.
     */
    public boolean enabled = false;
    public AdEventCallback callback;

    public RewardedAdAdapter(AdEventCallback callback) {
        try {
            Class.forName("com.openmediation.sdk.interstitial.InterstitialAd");
            Class.forName("com.openmediation.sdk.video.RewardedVideoAd");
            Class.forName("com.openmediation.sdk.utils.model.Scene");
        } catch (ClassNotFoundException e) {
            Logger.logDebugTag(tag, "addAdListener, exception: " + e.toString());
            return;
        }
        this.callback = callback;
        this.enabled = true;
        this.interstitialListener = new InterstitialListenerImpl();
        this.rewardedListener = new RewardedListenerImpl();
        // These calls run only on the enabled path, so removeListener's enabled check means it
        // removes exactly the instances added here.
        RewardedVideoAd.addAdListener(this.rewardedListener);
        InterstitialAd.addAdListener(this.interstitialListener);
    }

    public void reportAvailability() {
        if (!this.enabled) {
            return;
        }
        try {
            // Each call emits two ad_ready events, video first and then interstitial, unless an
            // exception stops it. An availability JSON precedes the event of each format that is
            // ready.
            boolean ready = false;
            if (RewardedVideoAd.isReady()) {
                JSONObject json = JsonUtil.createMessage("ad.availabilityChanged");
                json.put("adType", "video");
                json.put("ready", true);
                String jsonAvailable = JsonUtil.toJsonString(json);
                ready = true;
                if (this.callback != null) {
                    this.callback.onAvailabilityChanged(jsonAvailable);
                }
            }
            String adKey = DeviceUtil.buildBooleanKey("video", ready);
            if (this.callback != null) {
                this.callback.onAdEvent("ad_ready", adKey);
            }
            // Reset so the interstitial key does not inherit the video result; with video ready
            // and interstitial not, the two keys carry true and then false.
            ready = false;
            if (InterstitialAd.isReady()) {
                JSONObject json = JsonUtil.createMessage("ad.availabilityChanged");
                json.put("adType", "interstitial");
                json.put("ready", true);
                String jsonAvailable = JsonUtil.toJsonString(json);
                ready = true;
                if (this.callback != null) {
                    this.callback.onAvailabilityChanged(jsonAvailable);
                }
            }
            adKey = DeviceUtil.buildBooleanKey("interstitial", ready);
            if (this.callback != null) {
                this.callback.onAdEvent("ad_ready", adKey);
            }
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    public void showAd(JSONObject params) {
        if (!this.enabled) {
            return;
        }
        try {
            // adType 取值 { video, interstitial }
            String adType = params.optString("adType");
            // A missing sceneName becomes "" through optString and is passed to the show calls as
            // is.
            String adSceneName = params.optString("sceneName");
            if ("video".equals(adType)) {
                // The extID is bound to the scene before showing, and only when it is non-empty.
                String extID = params.optString("extID");
                if (!TextUtils.isEmpty(extID)) {
                    RewardedVideoAd.setExtId(adSceneName, extID);
                }
                RewardedVideoAd.showAd(adSceneName);
                // sdk_show_ad follows the request immediately; whether the ad really appeared
                // arrives later as ad_showed or ad_show_failed from the listeners.
                String adKey = DeviceUtil.joinWithUnderscore("video", adSceneName);
                if (this.callback != null) {
                    this.callback.onAdEvent("sdk_show_ad", adKey);
                }
            } else if ("interstitial".equals(adType)) {
                InterstitialAd.showAd(adSceneName);
                String adKey = DeviceUtil.joinWithUnderscore("interstitial", adSceneName);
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
        RewardedVideoAd.removeAdListener(this.rewardedListener);
        InterstitialAd.removeAdListener(this.interstitialListener);
    }

    /**
     * "video" and scene "s1" give "video_s1"; a show failure adds the error message.
     */
    private void sendAdEvent(String event, String adType, Scene scene, Error error) {
        String adKey = DeviceUtil.joinWithUnderscore(adType, scene.getN());
        if (error != null) {
            adKey = DeviceUtil.joinWithUnderscore(adKey, error.getErrorMessage());
        }
        if (this.callback != null) {
            this.callback.onAdEvent(event, adKey);
        }
    }

    /**
     * Availability goes the reportAvailability way; every other callback becomes an ad event.
     */
    public class RewardedListenerImpl implements RewardedVideoListener {
        /**
         * The flag is ignored, and reportAvailability re-checks both formats, so a change in one
         * format reports both.
         */
        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            reportAvailability();
        }

        @Override
        public void onRewardedVideoAdShowed(Scene scene) {
            sendAdEvent("ad_showed", "video", scene, null);
        }

        @Override
        public void onRewardedVideoAdShowFailed(Scene scene, Error error) {
            sendAdEvent("ad_show_failed", "video", scene, error);
        }

        @Override
        public void onRewardedVideoAdClicked(Scene scene) {
            sendAdEvent("ad_clicked", "video", scene, null);
        }

        @Override
        public void onRewardedVideoAdClosed(Scene scene) {
            sendAdEvent("ad_closed", "video", scene, null);
        }

        @Override
        public void onRewardedVideoAdStarted(Scene scene) {
            sendAdEvent("ad_started", "video", scene, null);
        }

        @Override
        public void onRewardedVideoAdEnded(Scene scene) {
            sendAdEvent("ad_ended", "video", scene, null);
        }

        @Override
        public void onRewardedVideoAdRewarded(Scene scene) {
            sendAdEvent("ad_rewarded", "video", scene, null);
        }
    }

    /**
     * Maps the five interstitial callbacks the same way as the rewarded listener, with keys
     * starting with "interstitial".
     */
    public class InterstitialListenerImpl implements InterstitialAdListener {
        @Override
        public void onInterstitialAdAvailabilityChanged(boolean available) {
            reportAvailability();
        }

        @Override
        public void onInterstitialAdShowed(Scene scene) {
            sendAdEvent("ad_showed", "interstitial", scene, null);
        }

        @Override
        public void onInterstitialAdShowFailed(Scene scene, Error error) {
            sendAdEvent("ad_show_failed", "interstitial", scene, error);
        }

        @Override
        public void onInterstitialAdClicked(Scene scene) {
            sendAdEvent("ad_clicked", "interstitial", scene, null);
        }

        @Override
        public void onInterstitialAdClosed(Scene scene) {
            sendAdEvent("ad_closed", "interstitial", scene, null);
        }
    }
}
