package com.openmediation.sdk.video;

import android.os.Handler;
import android.os.Looper;

import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenMediation SDK 2.x rewarded video (com.openmediation:om-android-sdk, not
 * served by any public registry). Only the members that the app calls. The app never initialises
 * OpenMediation, so the ad counts as initialised and available from the start: a listener hears
 * availability on the main thread when it is added, and a show calls showed then closed on every
 * listener. Were the ad not available, a show would call show-failed instead.
 */
public class RewardedVideoAd {
    private static final List<RewardedVideoListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, String> extIds = new ConcurrentHashMap<>();

    public static void addAdListener(final RewardedVideoListener listener) {
        listeners.add(listener);
        postToMain(() -> listener.onRewardedVideoAvailabilityChanged(isReady()));
    }

    public static void removeAdListener(RewardedVideoListener listener) {
        listeners.remove(listener);
    }

    public static boolean isReady() {
        return true;
    }

    public static void setExtId(String scene, String extId) {
        extIds.put(scene, extId);
    }

    public static void showAd(String sceneName) {
        final Scene scene = new Scene(sceneName);
        for (final RewardedVideoListener listener : listeners) {
            if (isReady()) {
                postToMain(() -> {
                    listener.onRewardedVideoAdShowed(scene);
                    listener.onRewardedVideoAdClosed(scene);
                });
            } else {
                postToMain(() -> listener.onRewardedVideoAdShowFailed(scene, new Error(1, "Ad not ready")));
            }
        }
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
