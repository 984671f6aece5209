/*
 * Runs a two-step flow for a package. First it launches the market details page through UrlOpener.
 * Then, on the main thread, it loads a tracker URL in an InterceptWebView whose client follows
 * each redirect itself. Each step reports a JSON event (open, track start, end or error) through
 * DeviceUtil.reportEvent, under the position that ResourceCache resolves for posId. The webView
 * field is shared state: OpenTrackerUrlTask creates it, and reportTrackError or the end path in
 * onPageFinished releases it, so a new session replaces rather than adds to a running one.
 */
package c.b.a.p.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.torronor.InterceptWebView;
import app.endcard.ResourceCache;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a package's Play Store page and loads a tracker URL in a WebView, reporting start, end and
 * error events under the position of posId.
 */
public class GooglePlayTracker {

    public static final String TAG;
    /**
     * Current tracking WebView. It is null when no session is running or after releaseWebView, and
     * OpenTrackerUrlTask checks it to detect an unfinished session.
     */
    public InterceptWebView webView;
    /**
     * Key handed to ResourceCache to find the position that every event of this tracker is
     * reported under.
     */
    public int posId;

    public GooglePlayTracker(int posId) {
        this.posId = posId;
    }

    public final boolean openPackage(String pkgName) {
        JSONObject event;
        boolean isPkgNameValid = true;
        if (TextUtils.isEmpty(pkgName)) {
            event = buildEvent("sdk_gp_open_package", pkgName, "openGp failed, package name is empty");
            isPkgNameValid = false;
        } else {
            boolean opened = UrlOpener.open(AppContext.getApplication().getApplicationContext(), "market://details?id=" + pkgName);
            if (opened) {
                event = buildEvent("sdk_gp_open_package", pkgName, "");
            } else {
                event = buildEvent("sdk_gp_open_package", pkgName, "openGp failed, market page could not be opened");
            }
        }
        // buildEvent returns null only after a JSONException, which it has already reported.
        if (event != null) {
            DeviceUtil.reportEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(this.posId), event);
        }
        return isPkgNameValid;
    }

    /**
     * Synchronized, so concurrent calls run the open-package step one at a time. The WebView work
     * is posted to the main thread and runs after this method returns, outside the lock.
     */
    public synchronized void startTracking(final String pkgName, final String trackerUrl) {
        Logger.logDebugTag(TAG, String.format("handle pkgName: %s, trackerUrl: %s", pkgName, trackerUrl));
        if (!openPackage(pkgName)) {
            return;
        }

        Logger.logDebugTag(TAG, String.format("openTrackerUrl trackerUrl:%s, pkgName: %s", trackerUrl, pkgName));
        // An empty tracker URL is reported as a track error even though the market page has
        // already been attempted.
        if (TextUtils.isEmpty(trackerUrl)) {
            reportTrackError("sdk_gp_track_error", trackerUrl, "trackerUrl is empty");
        } else {
            DeviceUtil.runOnMainThread(new OpenTrackerUrlTask(GooglePlayTracker.this, trackerUrl, pkgName));
        }
    }

    /**
     * Releases any running WebView before reporting, so every error ends the current session.
     */
    public final void reportTrackError(String event, String url, String errorMsg) {
        Logger.logDebugTag(TAG, "trackError, cause: " + errorMsg);
        releaseWebView();
        JSONObject eventObj = buildEvent(event, url, errorMsg);
        if (eventObj != null) {
            DeviceUtil.reportEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(this.posId), eventObj);
        }
    }

    /**
     * clearCache(true) also clears the disk cache. Nulling the field after destroy makes a second
     * call do nothing and tells OpenTrackerUrlTask that no session is running.
     */
    public final void releaseWebView() {
        if (this.webView != null) {
            this.webView.clearCache(true);
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
    }

    /**
     * Builds {event, tid:"sdk", data:{error, url}}. It leaves out an empty error or url, and drops
     * data entirely when both are empty. For example, ("sdk_gp_track_start", "u", "") gives data
     * {url:"u"}. On JSONException it reports the exception and returns null.
     */
    public final JSONObject buildEvent(String event, String url, String error) {
        try {
            JSONObject eventObj = new JSONObject();
            eventObj.put("event", event);
            eventObj.put("tid", "sdk");
            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(error)) {
                data.put("error", error);
            }
            if (!TextUtils.isEmpty(url)) {
                data.put("url", url);
            }
            if (data.length() > 0) {
                eventObj.put("data", data);
            }
            return eventObj;
        } catch (JSONException e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            return null;
        }
    }

    /**
     * Follows each redirect itself so that every hop carries a no-cache header. Tracking ends once
     * a Play Store web details page finishes loading. Any load, SSL or HTTP error ends it with an
     * error event.
     */
    public class TrackerWebViewClient extends BaseWebViewClient {

        public TrackerWebViewClient(Context context, String pkgName) {
            super(context, pkgName);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logDebugTag(GooglePlayTracker.TAG, String.format("shouldOverrideUrlLoading %s", url));
            super.shouldOverrideUrlLoading(view, url);
            HashMap<String, String> headerMap = new HashMap<>();
            headerMap.put("Cache-Control", "no-cache");
            Uri uri = Uri.parse(url);
            if ("market".equals(uri.getScheme())) {
                // Rewrite market:// links to the Play Store web page
                String newUrl = "https://play.google.com/store/apps/details?" + uri.getEncodedQuery();
                // The rewritten URL is loaded without the no-cache header map.
                view.loadUrl(newUrl);
            } else {
                view.loadUrl(url, headerMap);
            }
            // Returning true tells the WebView this client has already started the navigation
            // itself.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = null;
            // Below Lollipop the request URL is not read and null is logged; the decision is left
            // to the base class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            }
            Logger.logDebugTag(TAG, String.format("shouldOverrideUrlLoading, request.url: %s", url));
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.logDebugTag(GooglePlayTracker.TAG, String.format("onPageStarted, %s", url));
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.logDebugTag(GooglePlayTracker.TAG, String.format("onPageFinished, %s", url));
            // Only a URL starting with the web details prefix ends tracking; pages along the
            // redirect chain are only logged.
            if (url.startsWith("https://play.google.com/store/apps/details?")) {
                String errorMsg = "";
                GooglePlayTracker trackerRef = GooglePlayTracker.this;
                Objects.requireNonNull(trackerRef);
                Logger.logDebugTag(TAG, "trackStop, url: " + url);
                // The WebView is destroyed and the field cleared before sdk_gp_track_end is sent,
                // with the finished URL and no error.
                trackerRef.releaseWebView();
                JSONObject eventObj = trackerRef.buildEvent("sdk_gp_track_end", url, errorMsg);
                if (eventObj != null) {
                    DeviceUtil.reportEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(trackerRef.posId), eventObj);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String errorMsg;
            Logger.logDebugTag(GooglePlayTracker.TAG, String.format("onReceivedError, failingUrl:%s, description:%s", failingUrl, description));
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Stops the failing load before reportTrackError destroys the WebView.
            view.stopLoading();
            errorMsg = String.format("onReceivedError, errorCode:%d, description:%s", errorCode, description);
            GooglePlayTracker.this.reportTrackError("sdk_gp_track_error", failingUrl, errorMsg);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.logDebugTag(GooglePlayTracker.TAG, "onReceivedSslError");
            super.onReceivedSslError(view, handler, error);
            // Below Lollipop the error is reported with code -1 and an empty URL.
            int errorCode = -1;
            String failingUrl = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                errorCode = error.getPrimaryError();
                failingUrl = error.getUrl();
            }
            GooglePlayTracker.this.reportTrackError("sdk_gp_track_error", failingUrl, String.format("onReceivedSslError, errorCode:%d", errorCode));
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String errorMsg;
            String failingUrl = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                failingUrl = request.getUrl().toString();
                Logger.logDebugTag(GooglePlayTracker.TAG, String.format("onReceivedError, request.url:%s, error: %s", failingUrl, error.getDescription()));
            }
            super.onReceivedError(view, request, error);
            int errorCode = -1;
            // The URL read for logging is reset here, so below Marshmallow the error carries an
            // empty URL and code -1.
            failingUrl = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorCode = error.getErrorCode();
                failingUrl = request.getUrl().toString();
            }
            errorMsg = String.format("onReceivedError, errorCode:%d", errorCode);
            GooglePlayTracker.this.reportTrackError("sdk_gp_track_error", failingUrl, errorMsg);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Any HTTP error response, including one for a subresource rather than the main page,
            // ends the session.
            int errorCode = -1;
            String failingUrl = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                errorCode = errorResponse.getStatusCode();
                failingUrl = request.getUrl().toString();
                Logger.logDebugTag(GooglePlayTracker.TAG, String.format("onReceivedHttpError, code: %d, url:%s", errorCode, failingUrl));
            }
            super.onReceivedHttpError(view, request, errorResponse);
            GooglePlayTracker.this.reportTrackError("sdk_gp_track_error", failingUrl, String.format("onReceivedHttpError, errorCode:%d", errorCode));
        }
    }

    static {
        TAG = "c";
    }
}
