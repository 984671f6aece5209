package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

/**
 * Stand-in for the ironSource mediation SDK 7.x (com.ironsource.sdk:mediationsdk, served only from
 * ironSource's own repository). Only the offerwall members that the app calls. The offerwall is
 * available once init has been called; the listener hears it on the main thread. A show calls
 * onOfferwallOpened then onOfferwallClosed, and before init it calls onOfferwallShowFailed.
 */
public class IronSource {
    public enum AD_UNIT {
        OFFERWALL
    }

    private static volatile boolean initialized;
    private static volatile OfferwallListener offerwallListener;
    private static volatile String userId;

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        initialized = true;
        reportAvailability(offerwallListener);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
        if (initialized) {
            reportAvailability(listener);
        }
    }

    public static void removeOfferwallListener() {
        offerwallListener = null;
    }

    public static boolean isOfferwallAvailable() {
        return initialized;
    }

    public static void showOfferwall() {
        show();
    }

    public static void showOfferwall(String placementName) {
        show();
    }

    private static void show() {
        final OfferwallListener listener = offerwallListener;
        if (listener == null) {
            return;
        }
        if (isOfferwallAvailable()) {
            postToMain(() -> {
                listener.onOfferwallOpened();
                listener.onOfferwallClosed();
            });
        } else {
            postToMain(() -> listener.onOfferwallShowFailed(new IronSourceError(1, "Offerwall is not available")));
        }
    }

    private static void reportAvailability(final OfferwallListener listener) {
        if (listener != null) {
            postToMain(() -> listener.onOfferwallAvailable(true));
        }
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
