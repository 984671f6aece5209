/*
 * A Runnable that startTracking posts to the main thread to begin one tracking session. It ends
 * any session still running with an error, reports sdk_gp_track_start, then creates a fresh
 * InterceptWebView with a TrackerWebViewClient and loads the tracker URL with a no-cache header.
 */
package c.b.a.p.tracking;

import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.Logger;
import app.torronor.InterceptWebView;
import app.endcard.ResourceCache;

import java.util.HashMap;

import org.json.JSONObject;

public class OpenTrackerUrlTask implements Runnable {

    public final GooglePlayTracker tracker;
    public final String trackerUrl;
    public final String pkgName;

    public OpenTrackerUrlTask(GooglePlayTracker tracker, String trackerUrl, String pkgName) {
        this.tracker = tracker;
        this.trackerUrl = trackerUrl;
        this.pkgName = pkgName;
    }

    @Override
    public void run() {
        JSONObject event;
        Logger.logDebugTag(GooglePlayTracker.TAG, String.format("openTrackerUrl::run trackerUrl:%s, pkgName: %s", trackerUrl, pkgName));
        // A non-null webView means an earlier session never reached its end page. It is reported
        // as "track is running" with its current URL, and reportTrackError destroys it before it
        // is replaced.
        if (tracker.webView != null) {
            tracker.reportTrackError("sdk_gp_track_error", tracker.webView.getUrl(), "track is running");
        }
        event = tracker.buildEvent("sdk_gp_track_start", trackerUrl, "");
        if (event != null) {
            DeviceUtil.reportEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(tracker.posId), event);
        }
        tracker.webView = new InterceptWebView(AppContext.getApplication().getApplicationContext());
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Cache-Control", "no-cache");
        // tracker.new binds the client to this tracker, so its callbacks release and report
        // through the same webView field and posId.
        tracker.webView.setWebViewClient(tracker.new TrackerWebViewClient(AppContext.getApplication().getApplicationContext(), pkgName));
        tracker.webView.loadUrl(trackerUrl, headerMap);
    }
}
