package app.util2;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DeviceUtil;

/**
 * Messages from the SDK to its pages: a JSON object whose "type" names it, delivered to the page
 * as a window "message" event.
 */
public class JsonUtil {

    public static JSONObject createMessage(String type) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("type", type);
        return message;
    }

    public static String toJsonString(JSONObject json) {
        return json == null ? null : json.toString();
    }

    /**
     * Runs on the main thread; a null view or message is dropped.
     */
    public static void sendToWebView(final WebView webView, final String message) {
        if (webView == null || message == null) {
            return;
        }
        DeviceUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("window.postMessage(" + JSONObject.quote(message) + ", '*');", null);
            }
        });
    }
}
