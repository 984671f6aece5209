package app.midano;

import android.text.TextUtils;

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
}
