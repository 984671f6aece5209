package com.openmediation.sdk.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenMediation SDK 2.x interstitial (com.openmediation:om-android-sdk, not
 * served by any public registry). Only the members that the app calls. The app never initialises
 * OpenMediation, so the ad counts as initialised and available from the start: a listener hears
 * availability on the main thread when it is added, and a show calls showed then closed on every
 * listener. Were the ad not available, a show would call show-failed instead.
 */
public class InterstitialAd {
    private static final List<InterstitialAdListener> listeners = new CopyOnWriteArrayList<>();

    public static void addAdListener(final InterstitialAdListener listener) {
        listeners.add(listener);
        postToMain(() -> listener.onInterstitialAdAvailabilityChanged(isReady()));
    }

    public static void removeAdListener(InterstitialAdListener listener) {
        listeners.remove(listener);
    }

    public static boolean isReady() {
        return true;
    }

    public static void showAd(String sceneName) {
        final Scene scene = new Scene(sceneName);
        for (final InterstitialAdListener listener : listeners) {
            if (isReady()) {
                postToMain(() -> {
                    listener.onInterstitialAdShowed(scene);
                    listener.onInterstitialAdClosed(scene);
                });
            } else {
                postToMain(() -> listener.onInterstitialAdShowFailed(scene, new Error(1, "Ad not ready")));
            }
        }
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
