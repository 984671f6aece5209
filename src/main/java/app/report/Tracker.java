/*
 * Static helpers that send analytics events with no ad position. reportJson turns a JSON string
 * into an event, and a JSONException while doing so is sent as an error event through reportError.
 */
package app.report;

import app.midano.AppUtils;
import app.util.DeviceUtil;

import org.json.JSONException;

public class Tracker {

    public static void reportJson(String json) {
        try {
            DeviceUtil.reportEvent(null, AppUtils.buildEvent(json, null));
        } catch (JSONException e) {
            reportError(e.toString());
        }
    }

    public static void reportError(String errorMsg) {
        DeviceUtil.reportErrorEvent(null, errorMsg, "Tracker.java", "report");
    }
}
