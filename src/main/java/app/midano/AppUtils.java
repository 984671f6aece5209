package app.midano;

import android.text.TextUtils;

import app.common.AndroidUtil;
import app.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's helpers around the SDK: its events go to the SDK's log through DeviceUtil.reportEvent.
 */
public class AppUtils {

    /**
     * {"event", "tid":"app", "data":{"is_success", "remarks": params joined with ","}}; a null
     * completed or params leaves its key out.
     */
    public static JSONObject buildEvent(String event, Boolean completed, String... params) throws JSONException {
        JSONObject data = new JSONObject();
        if (completed != null) {
            data.put("is_success", completed);
        }
        if (params != null) {
            data.put("remarks", TextUtils.join(",", params));
        }
        JSONObject json = new JSONObject();
        json.put("event", event);
        json.put("tid", "app");
        json.put("data", data);
        return json;
    }

    /**
     * An app page event, {"event", "tid":"app", "data":{"url": page, "remarks": detail}}, sent to
     * the SDK's log.
     */
    public static void reportEvent(String event, String page, String detail, Object extra) {
        try {
            JSONObject data = new JSONObject();
            data.put("url", page);
            data.put("remarks", detail);
            JSONObject json = new JSONObject();
            json.put("event", event);
            json.put("tid", "app");
            json.put("data", data);
            DeviceUtil.reportEvent(null, json);
        } catch (JSONException e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), "AppUtils.java", "reportEvent");
        }
    }

    public static int dpToPx(float dp) {
        return AndroidUtil.dpToPx(AndroidUtil.getApplication(), dp);
    }
}
