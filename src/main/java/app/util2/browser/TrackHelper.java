package app.util2.browser;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.endcard.ResourceCache;
import app.torronor.InterceptWebView;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.Logger;

import c.b.a.p.tracking.BaseWebViewClient;
import c.b.a.p.tracking.GooglePlayTracker;
import c.b.a.p.tracking.UrlOpener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Landing-page twin of GooglePlayTracker: opens the landing page in the browser and follows the
 * tracker URL in a hidden WebView until its redirects reach the jump URL. Start, end and error
 * events are reported under the position posId.
 */
public class TrackHelper {

    public int posId;
    /**
     * Holds the hidden WebView of the running track and builds, reports and ends the events; its
     * posId is set to this helper's posId at each start.
     */
    public final GooglePlayTracker tracker;

    public TrackHelper(int posId) {
        this.posId = posId;
        this.tracker = new GooglePlayTracker(posId);
    }

    /**
     * The tracker still runs when the landing page could not be opened; that event then carries an
     * error. The WebView work is posted to the main thread.
     */
    public synchronized void openWithTracker(String openUrl, final String trackerUrl, final String jumpUrl) {
        Logger.logDebugTag(GooglePlayTracker.TAG, String.format("handle openUrl: %s, trackerUrl: %s, jumpUrl: %s", openUrl, trackerUrl, jumpUrl));
        tracker.posId = posId;

        JSONObject event;
        if (UrlOpener.open(AppContext.getApplication().getApplicationContext(), openUrl)) {
            event = tracker.buildEvent("sdk_lp_open_url", openUrl, "");
        } else {
            event = tracker.buildEvent("sdk_lp_open_url", openUrl, "openBrowser failed, landing page could not be opened");
        }
        if (event != null) {
            DeviceUtil.reportEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(tracker.posId), event);
        }

        if (TextUtils.isEmpty(trackerUrl)) {
            tracker.reportTrackError("sdk_lp_track_error", trackerUrl, "trackerUrl is empty");
        } else {
            DeviceUtil.runOnMainThread(new OpenLandingTrackerTask(trackerUrl, jumpUrl));
        }
    }

    /**
     * Runs on the main thread, where a WebView must be created and driven.
     */
    public class OpenLandingTrackerTask implements Runnable {
        public final String trackerUrl;
        public final String jumpUrl;

        public OpenLandingTrackerTask(String trackerUrl, String jumpUrl) {
            this.trackerUrl = trackerUrl;
            this.jumpUrl = jumpUrl;
        }

        @Override
        public void run() {
            Logger.logDebugTag(GooglePlayTracker.TAG, String.format("openLandingTracker::run trackerUrl:%s, jumpUrl: %s", trackerUrl, jumpUrl));
            // An unfinished earlier track is reported and ended before the new one starts.
            if (tracker.webView != null) {
                tracker.reportTrackError("sdk_lp_track_error", tracker.webView.getUrl(), "track is running");
            }
            JSONObject event = tracker.buildEvent("sdk_lp_track_start", trackerUrl, "");
            if (event != null) {
                DeviceUtil.reportEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(tracker.posId), event);
            }
            Context context = AppContext.getApplication().getApplicationContext();
            tracker.webView = new InterceptWebView(context);
            HashMap<String, String> headerMap = new HashMap<>();
            headerMap.put("Cache-Control", "no-cache");
            tracker.webView.setWebViewClient(new LandingWebViewClient(context, jumpUrl));
            tracker.webView.loadUrl(trackerUrl, headerMap);
        }
    }

    /**
     * Follows every redirect itself, without cache. The track ends when a URL starting with the
     * jump URL (target) is reached; that page is not loaded, since the browser already shows it.
     * Any load, SSL or HTTP error ends the track with an error.
     */
    public class LandingWebViewClient extends BaseWebViewClient {

        public LandingWebViewClient(Context context, String jumpUrl) {
            super(context, jumpUrl);
        }

        public final void trackEnd(String url) {
            Logger.logDebugTag(GooglePlayTracker.TAG, "landing trackStop, url: " + url);
            tracker.releaseWebView();
            JSONObject event = tracker.buildEvent("sdk_lp_track_end", url, "");
            if (event != null) {
                DeviceUtil.reportEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(tracker.posId), event);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logDebugTag(GooglePlayTracker.TAG, String.format("landing shouldOverrideUrlLoading %s", url));
            if (url.startsWith(target)) {
                trackEnd(url);
                return true;
            }
            HashMap<String, String> headerMap = new HashMap<>();
            headerMap.put("Cache-Control", "no-cache");
            view.loadUrl(url, headerMap);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.logDebugTag(GooglePlayTracker.TAG, String.format("landing onPageFinished, %s", url));
            // Reached without a redirect callback, e.g. when the tracker URL is the jump URL.
            if (url.startsWith(target)) {
                trackEnd(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            tracker.reportTrackError("sdk_lp_track_error", failingUrl, String.format("onReceivedError, errorCode:%d, description:%s", errorCode, description));
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            int errorCode = -1;
            String failingUrl = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorCode = error.getErrorCode();
                failingUrl = request.getUrl().toString();
            }
            tracker.reportTrackError("sdk_lp_track_error", failingUrl, String.format("onReceivedError, errorCode:%d", errorCode));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            tracker.reportTrackError("sdk_lp_track_error", error.getUrl(), String.format("onReceivedSslError, errorCode:%d", error.getPrimaryError()));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            tracker.reportTrackError("sdk_lp_track_error", request.getUrl().toString(), String.format("onReceivedHttpError, errorCode:%d", errorResponse.getStatusCode()));
        }
    }
}
